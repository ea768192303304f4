/*
 * Asks the server for its version and settings information and spreads the answer across the app's
 * stores. doInBackgroundLogic sends a TelegramCheckVersion through telegramService and copies the
 * fields of the parsed XRoot into the shared result map under the KEY_ constants. It then saves
 * them: strings go to DataManager through saveData, the consumer key and secret go to KSLUtil
 * storage, and the access list and cache and period settings go to SaveData. Installer packages go
 * through InstallUtil. The same map is returned, and onPostExecuteLogic hands its result data to
 * callTaskEnd. Optional response sections add their keys only when present, so readers of the
 * result must allow for missing keys.
 */
package com.lanretix.market.logic;

import android.content.res.Resources;
import android.text.TextUtils;

import com.lanretix.market.data.DataManager;
import com.lanretix.market.data.SaveData;
import com.lanretix.market.exception.AppException;
import com.lanretix.market.exception.InsufficientStorageException;
import com.lanretix.market.logic.telegram.TelegramCheckVersion;
import com.lanretix.market.util.InstallUtil;
import com.lanretix.market.util.KSLUtil;
import com.lanretix.market.xml.XLink;
import com.lanretix.market.xml.XRoot;

import java.io.IOException;
import java.util.List;

/**
 * Subclasses inherit the whole fetch-and-save flow. A caller reads the returned LogicParameter
 * with the public keys below.
 */
public class LogicUpdateBase extends LogicBase {

	// キーワード
    public static final String KEY_TOPURL = "KEY_TOPURL";
    /**
     * Each key's text equals its constant name, so two constants never share a map slot unless
     * their names match.
     */
    public static final String KEY_TOPURL_BU = "KEY_TOPURL_BU";
    public static final String KEY_BUURL = "KEY_BUURL";
    public static final String KEY_PREMIUMURL = "KEY_PREMIUMURL";
    public static final String KEY_HELPURL = "KEY_HELPURL";
    public static final String KEY_VERSIONUP_MUST = "KEY_VERSIONUP_MUST";
    public static final String KEY_VERSIONUP_NEED = "KEY_VERSIONUP_NEED";
    public static final String KEY_VERSIONUP_URL = "KEY_VERSIONUP_URL";
    public static final String KEY_VERSIONUP_LICENSE = "KEY_VERSIONUP_LICENSE";
    public static final String KEY_VERSIONUP_VERSION = "KEY_VERSIONUP_VERSION";
    public static final String KEY_VERSIONUP_DT = "KEY_VERSIONUP_DT";
    public static final String KEY_AGREEMENT_URL = "KEY_AGREEMENT_URL";
    public static final String KEY_AGREEMENT_UPDATE_DATE = "KEY_AGREEMENT_UPDATE_DATE";
    public static final String KEY_CATEGORY_URL = "KEY_CATEGORY_URL";
    public static final String KEY_RANKING_URL = "KEY_RANKING_URL";
    public static final String KEY_TAB_TOP_URL = "KEY_TAB_TOP_URL";
    public static final String KEY_TAB_TOP_URL_BU = "KEY_TAB_TOP_URL_BU";
    public static final String KEY_TAB_CATEGORY_URL = "KEY_TAB_CATEGORY_URL";
    public static final String KEY_TAB_RANKING_URL = "KEY_TAB_RANKING_URL";
    public static final String KEY_AU_WIFI_URL = "KEY_AU_WIFI_URL";
    public static final String KEY_IMPORTANT_POINT_URL = "KEY_IMPORTANT_POINT_URL";
    public static final String KEY_IMPORTANT_POINT_URL_AD = "KEY_IMPORTANT_POINT_URL_AD";
    public static final String KEY_AU_WIFI_SIZE = "KEY_AU_WIFI_SIZE";
    public static final String KEY_APPLOG_URL = "KEY_APPLOG_URL";
	public static final String KEY_CAPTCHA_AUTH_URL = "KEY_CAPTCHA_AUTH_URL";
	public static final String KEY_SETTING_GUIDELINE = "KEY_SETTING_GUIDELINE";
	public static final String KEY_SETTING_SHOW_APP_INTERVAL_INFO = "KEY_SETTING_SHOW_APP_INTERVAL_INFO";
    public static final String KEY_LIFELOG_URL = "KEY_LIFELOG_URL";
    public static final String KEY_SETTING_UPDATE_INTERVAL_INFO = "KEY_SETTING_UPDATE_INTERVAL_INFO";
    public static final String KEY_SETTING_GET_NEWPAC_INTERVAL_INFO = "KEY_SETTING_GET_NEWPAC_INTERVAL_INFO";
    public static final String KEY_SETTING_GET_MARKET_NOTICE_INTERVAL_INFO = "KEY_SETTING_GET_MARKET_NOTICE_INTERVAL_INFO";
    public static final String KEY_SETTING_MARKET_UPDATE_INTERVAL_INFO = "KEY_SETTING_MARKET_UPDATE_INTERVAL_INFO";
    public static final String KEY_SETTING_MARKET_UPDATE_START_TIMES = "KEY_SETTING_MARKET_UPDATE_START_TIMES";
    public static final String KEY_SETTING_MARKET_UPDATE_END_TIMES = "KEY_SETTING_MARKET_UPDATE_END_TIMES";
    public static final String KEY_MARKET_UPDATE_INTERVAL_INFO = "KEY_MARKET_UPDATE_INTERVAL_INFO";
    public static final String KEY_MARKET_UPDATE_START_TIMES = "KEY_MARKET_UPDATE_START_TIMES";
    public static final String KEY_MARKET_UPDATE_END_TIMES = "KEY_MARKET_UPDATE_END_TIMES";
    public static final String KEY_MARKET_UPDATE_BASE_DATE = "KEY_MARKET_UPDATE_BASE_DATE";
    public static final String KEY_MARKET_UPDATE_ASSIGN_TERM = "KEY_MARKET_UPDATE_ASSIGN_TERM";

	/**
	 * Holds the List of XLink taken from the response's links section; it is set only when that
	 * section exists.
	 */
	public static final String KEY_ACCESS_LIST = "KEY_ACCESS_LIST";
	// WiFi自動アップデートキーワード
	public static final String KEY_BASE_DATE = "KEY_BASE_DATE";
	public static final String KEY_START_BUSY_TIMES = "KEY_START_BUSY_TIMES";
	public static final String KEY_END_BUSY_TIMES = "KEY_END_BUSY_TIMES";
	public static final String KEY_START_REALLOCATION_TIMES = "KEY_START_REALLOCATION_TIMES";
	public static final String KEY_END_REALLOCATION_TIMES = "KEY_END_REALLOCATION_TIMES";
	// 中断しているダウンロード処理を再開するための継続条件を保存するキーワード
	public static final String KEY_DL_RETRY_COUNT = "KEY_DL_RETRY_COUNT";// DLリトライ回数
	public static final String KEY_DL_RETRY_INTERVAL = "KEY_DL_RETRY_INTERVAL";// DLリトライ間隔
	public static final String KEY_STOP_PROCESS_TERM = "KEY_STOP_PROCESS_TERM";// ダウンロード処理を中断する期間
	public static final String KEY_PACKAGE_NAMES = "KEY_PACKAGE_NAMES";// 対象のパッケージ名
    // アクセスリスト取得
    public static final String KEY_ACCESSLIST_MODE = "KEY_ACCESSLIST_MODE";

	// 夜間自動アップデートキーワード
	public static final String KEY_NIGHTTIME_DL_TERM = "KEY_NIGHTTIME_DL_TERM";
	public static final String KEY_NIGHTTIME_UPDATE_ORDER = "KEY_NIGHTTIME_UPDATE_ORDER";
	public static final String KEY_START_NIGHTTIME_DL_TIME = "KEY_START_NIGHTTIME_DL_TIME";
	public static final String KEY_END_NIGHTTIME_DL_TIME = "KEY_END_NIGHTTIME_DL_TIME";
	// アプリアップデートのアップデート時間
	public static final String KEY_APP_UPDATE_START_TIMES = "KEY_APP_UPDATE_START_TIMES";
	public static final String KEY_APP_UPDATE_END_TIMES = "KEY_APP_UPDATE_END_TIMES";

	public final static String KEY_SETTING_CONTROL_REQUEST_INTERVAL = "KEY_SETTING_CONTROL_REQUEST_INTERVAL";
	public final static String KEY_SETTING_CONTROL_REQUEST_COUNT = "KEY_SETTING_CONTROL_REQUEST_COUNT";
	public static final String KEY_SETTING_AU_ONE_ID_LINK = "KEY_SETTING_AU_ONE_ID_LINK";
	public static final String KEY_SETTING_CP_KEY = "KEY_SETTING_CP_KEY";
	public static final String KEY_SETTING_CP_SECRET = "KEY_SETTING_CP_SECRET";

	/**
	 * These private keys are used only inside this class. They carry values from
	 * doInBackgroundLogic into saveData, so outside callers cannot look them up by name.
	 */
	private static final String KEY_AD_DELIVERY_INTERVAL_INFO = "KEY_AD_DELIVERY_INTERVAL_INFO";
	private static final String KEY_AD_DELIVERY_START_TIME = "KEY_AD_DELIVERY_START_TIME";
	private static final String KEY_AD_DELIVERY_END_TIME = "KEY_AD_DELIVERY_END_TIME";
	private static final String KEY_APPLOG_COUNT = "KEY_APPLOG_COUNT";
	private static final String KEY_BU_PRICE = "KEY_BU_PRICE";
	private static final String KEY_IMPORTANT_INFO_REDIRECT_URL = "KEY_IMPORTANT_INFO_REDIRECT_URL";
	private static final String KEY_IMPORTANT_INFO_REDIRECT_PREMIUM_URL = "KEY_IMPORTANT_INFO_REDIRECT_PREMIUM_URL";

	private static final String KEY_LOGIN_HELP_URL = "KEY_LOGIN_HELP_URL";
	private static final String KEY_SET_PASSWORD_URL = "KEY_SET_PASSWORD_URL";

	public static final String KEY_VERSIONUP_NOW = "KEY_VERSIONUP_NOW";
	public static final String KEY_VERSIONUP_FINISH = "KEY_VERSIONUP_FINISH";

	/**
	 * Replaced on every run of doInBackgroundLogic. The same object is filled, read back by
	 * saveData and returned, so a subclass sees the latest response only after that method has
	 * run.
	 */
	protected LogicParameter result;

	@Override
	protected LogicParameter doInBackgroundLogic(LogicParameter parameter)
			throws AppException {
		// A fresh map on each run, so keys set by an optional section of an earlier response do
		// not carry over when that section is missing now.
		result = new LogicParameter();
		TelegramCheckVersion checkVersion = new TelegramCheckVersion(context,
				parameter);
		// Any AppException from this call leaves the method before anything is put or saved, so a
		// failed check leaves all stored state unchanged.
		XRoot xroot = telegramService.getXMLOverConnection(context,
				checkVersion);

		// Result
		result.put(KEY_TOPURL, xroot.topUrl);
		result.put(KEY_TOPURL_BU, xroot.topUrlBU);
		result.put(KEY_BUURL, xroot.buUrl);
		result.put(KEY_PREMIUMURL, xroot.premiumUrl);
		result.put(KEY_HELPURL, xroot.helpUrl);
		result.put(KEY_VERSIONUP_MUST, xroot.versionup.must);
		result.put(KEY_VERSIONUP_NEED, xroot.versionup.need);
		result.put(KEY_VERSIONUP_LICENSE, xroot.versionup.license);
		result.put(KEY_VERSIONUP_VERSION, xroot.versionup.version);
		result.put(KEY_AGREEMENT_URL, xroot.agreement.url);
		result.put(KEY_AGREEMENT_UPDATE_DATE, xroot.agreement.update_date);

		// url and dt are put only when non-null, so the result may have no entry at all for
		// KEY_VERSIONUP_URL or KEY_VERSIONUP_DT.
		if (null != xroot.versionup.url) {
			result.put(KEY_VERSIONUP_URL, xroot.versionup.url);
		}
		if (null != xroot.versionup.dt) {
			result.put(KEY_VERSIONUP_DT, xroot.versionup.dt);
		}

		result.put(KEY_CATEGORY_URL, xroot.category_url);
		result.put(KEY_RANKING_URL, xroot.ranking_url);
		result.put(KEY_AU_WIFI_URL, xroot.setting.au_wifi_url);
		result.put(KEY_AU_WIFI_SIZE, xroot.setting.au_wifi_size);
		result.put(KEY_APPLOG_URL, xroot.setting.applog_url);
		result.put(KEY_LIFELOG_URL, xroot.setting.lifelog_url);
		result.put(KEY_SETTING_UPDATE_INTERVAL_INFO, xroot.setting.update_interval_info);
		result.put(KEY_SETTING_GET_NEWPAC_INTERVAL_INFO, xroot.setting.get_newpac_interval_info);
		result.put(KEY_SETTING_GET_MARKET_NOTICE_INTERVAL_INFO, xroot.setting.get_notice_interval_info);
		result.put(KEY_SETTING_MARKET_UPDATE_INTERVAL_INFO, xroot.setting.market_update_interval_info);
		result.put(KEY_SETTING_MARKET_UPDATE_START_TIMES, xroot.setting.market_update_start_times);
		result.put(KEY_SETTING_MARKET_UPDATE_END_TIMES, xroot.setting.market_update_end_times);
		result.put(KEY_SETTING_CONTROL_REQUEST_INTERVAL, xroot.setting.control_request_interval);
		result.put(KEY_SETTING_CONTROL_REQUEST_COUNT, xroot.setting.control_request_count);
		result.put(KEY_SETTING_AU_ONE_ID_LINK, xroot.setting.au_one_id_link);
		result.put(KEY_CAPTCHA_AUTH_URL, xroot.setting.captcha_auth_url);
		result.put(KEY_SETTING_GUIDELINE, xroot.setting.comment_guideline_url);
		result.put(KEY_SETTING_SHOW_APP_INTERVAL_INFO, xroot.setting.show_app_interval_info);

		// The consumer key and secret go into the map, which saveData copies into DataManager.
		// Both are also passed to saveCpKeyAndSecret below.
		result.put(KEY_SETTING_CP_KEY, xroot.setting.market_consumer_key);
		result.put(KEY_SETTING_CP_SECRET, xroot.setting.market_consumer_secret);

		result.put(KEY_AD_DELIVERY_INTERVAL_INFO, xroot.setting.ad_delivery_interval_info);
		result.put(KEY_AD_DELIVERY_START_TIME, xroot.setting.ad_delivery_start_time);
		result.put(KEY_AD_DELIVERY_END_TIME, xroot.setting.ad_delivery_end_time);
		result.put(KEY_APPLOG_COUNT, xroot.setting.applog_count);
		result.put(KEY_BU_PRICE, xroot.setting.bu_price);
		result.put(KEY_IMPORTANT_INFO_REDIRECT_URL, xroot.setting.important_info_redirect_url);
		result.put(KEY_IMPORTANT_INFO_REDIRECT_PREMIUM_URL, xroot.setting.important_info_redirect_premium_url);

		result.put(KEY_LOGIN_HELP_URL, xroot.setting.login_help_url);
		result.put(KEY_SET_PASSWORD_URL, xroot.setting.set_password_url);

        // マーケットアップデートの情報
        result.put(KEY_MARKET_UPDATE_INTERVAL_INFO, xroot.market_update_info.interval_info);
        result.put(KEY_MARKET_UPDATE_START_TIMES, xroot.market_update_info.start_times);
        result.put(KEY_MARKET_UPDATE_END_TIMES, xroot.market_update_info.end_times);
        result.put(KEY_MARKET_UPDATE_BASE_DATE, xroot.market_update_info.base_date);
        result.put(KEY_MARKET_UPDATE_ASSIGN_TERM, xroot.market_update_info.assign_term);

        // アプリアップデートのアップデート時間
        if (null != xroot.apl_update_info) {
            result.put(KEY_APP_UPDATE_START_TIMES, xroot.apl_update_info.start_times);
            result.put(KEY_APP_UPDATE_END_TIMES, xroot.apl_update_info.end_times);
        }
        // 夜間自動アップデートのアップデート時間
        if (null != xroot.apl_nighttime_dl_info) {
            result.put(KEY_START_NIGHTTIME_DL_TIME,
                    xroot.apl_nighttime_dl_info.start_nighttime_dl_times);
            result.put(KEY_END_NIGHTTIME_DL_TIME,
                    xroot.apl_nighttime_dl_info.end_nighttime_dl_times);
            result.put(KEY_NIGHTTIME_DL_TERM,
                    xroot.apl_nighttime_dl_info.nighttime_dl_term);
            // アップデート順
            result.put(KEY_NIGHTTIME_UPDATE_ORDER,
                    xroot.apl_nighttime_dl_info.update_order);
        }
        // WiFi自動アップデートのアップデート時間
        if (null != xroot.apl_wifi_update_info) {
            result.put(KEY_START_BUSY_TIMES,
                    xroot.apl_wifi_update_info.start_busy_times);
            result.put(KEY_END_BUSY_TIMES,
                    xroot.apl_wifi_update_info.end_busy_times);
            result.put(KEY_START_REALLOCATION_TIMES,
                    xroot.apl_wifi_update_info.start_reallocation_times);
            result.put(KEY_END_REALLOCATION_TIMES,
                    xroot.apl_wifi_update_info.end_reallocation_times);
            result.put(KEY_BASE_DATE, xroot.apl_wifi_update_info.base_date);
        }
        // Holds the retry count, retry interval, stop term and package names used to resume an
        // interrupted download.
        if (null != xroot.backup_apl_dl_info) {
            result.put(KEY_DL_RETRY_COUNT,
                    xroot.backup_apl_dl_info.dl_retry_count);
            result.put(KEY_DL_RETRY_INTERVAL,
                    xroot.backup_apl_dl_info.dl_retry_interval);
            result.put(KEY_STOP_PROCESS_TERM,
                    xroot.backup_apl_dl_info.stop_process_term);
            result.put(KEY_PACKAGE_NAMES, xroot.backup_apl_dl_info.packages);
        }
        if (null != xroot.links) {
            result.put(KEY_ACCESS_LIST, xroot.links.linklist);
        }

        // Saving starts only after the map is complete, because saveData reads each value back out
        // of the map by key.
        saveData(result);

		// A second, separate write of the same two values through KSLUtil under its own key names.
		// Its errors are swallowed inside the helper.
		saveCpKeyAndSecret(xroot.setting.market_consumer_key, xroot.setting.market_consumer_secret);

        // Checked again here because the list is saved to SaveData in addition to being put into
        // the map above.
        if (null != xroot.links) {
            saveAccessList(xroot.links.linklist);
        }

		// Only the installer packages list is passed on; it is never put into the result map.
		if (null != xroot.installer_app) {
			InstallUtil.saveUpdateAvailableList(context, xroot.installer_app.packages);
		}

		// Each helper below returns at once on null or empty text. A setting the server leaves
		// blank therefore keeps the value already stored in SaveData.
		if (null != xroot.setting) {
			saveCachePeriod(xroot.setting.cache_retention_period);
			saveLimitFreeSpace(xroot.setting.limit_free_space);
			saveCpLicenseauthCachePeriod(xroot.setting.cp_licenseauth_cache_period);
			saveLicenseauthCachePeriod(xroot.setting.licenseauth_cache_period);
			saveForeignlicenseauthPeriod(xroot.setting.foreign_licenseauth_period);
			saveSmartpassAuthorizePeriod(xroot.setting.smartpass_authorize_period);
			saveLicenseauthCacheKeepPeriod(xroot.setting.licenseauth_cache_keep_period);
			saveLicenseauthCacheExtendPeriod(xroot.setting.licenseauth_cache_extend_period);
		}
		
		return result;
	}

	@Override
	protected void onPostExecuteLogic(LogicParameter resultData)
			throws AppException {
		// Passes the finished map on to whoever waits for this task through callTaskEnd.
		callTaskEnd(resultData);
	}

	/**
	 * No work is needed on cancel or before start. All reading and saving happens inside
	 * doInBackgroundLogic.
	 */
	@Override
	protected void onCancelledLogic() {
	}

	@Override
	protected void onPreExecuteLogic() {
	}

	/**
	 * Copies string values from the map into the DataManager singleton. Each value is cast to
	 * String, so the matching XRoot field must hold a String or null, or the cast throws
	 * ClassCastException.
	 */
	private void saveData(LogicParameter parameter) {
		DataManager dataManager = DataManager.getInstance();

		dataManager.setTopUrl((String) parameter.get(KEY_TOPURL));
		dataManager.setTopUrlBU((String) parameter.get(KEY_TOPURL_BU));
		dataManager.setBUUrl((String) parameter.get(KEY_BUURL));
		dataManager.setPremiumUrl((String) parameter.get(KEY_PREMIUMURL));
		dataManager.setHelpUrl((String) parameter.get(KEY_HELPURL));
		dataManager.setGuidelineUrl((String) parameter.get(KEY_SETTING_GUIDELINE));
		// CAPTCHAAUTHURLを保存
		dataManager.setCaptchaAuthUrl((String) parameter.get(KEY_CAPTCHA_AUTH_URL));
        dataManager.setAuoneIdLink((String) parameter.get(KEY_SETTING_AU_ONE_ID_LINK));
		// CPキーとシークレットを保存
		dataManager.setCpKey((String) parameter.get(KEY_SETTING_CP_KEY));
		dataManager.setCpSecret((String) parameter.get(KEY_SETTING_CP_SECRET));
		dataManager.setAdDeliveryIntervalInfo((String) parameter.get(KEY_AD_DELIVERY_INTERVAL_INFO));
		dataManager.setAdDeliveryStartTime((String) parameter.get(KEY_AD_DELIVERY_START_TIME));
		dataManager.setAdDeliveryEndTime((String) parameter.get(KEY_AD_DELIVERY_END_TIME));
		dataManager.setAppLogCount((String) parameter.get(KEY_APPLOG_COUNT));
		dataManager.setBuPrice((String) parameter.get(KEY_BU_PRICE));
		dataManager.setImportantInfoRedirectUrl((String) parameter.get(KEY_IMPORTANT_INFO_REDIRECT_URL));
		dataManager.setImportantInfoRedirectPremiumUrl((String) parameter.get(KEY_IMPORTANT_INFO_REDIRECT_PREMIUM_URL));

		dataManager.setLoginHelpUrl((String) parameter.get(KEY_LOGIN_HELP_URL));
		dataManager.setPasswordUrl((String) parameter.get(KEY_SET_PASSWORD_URL));

		dataManager.setApplogUrl((String) parameter.get(KEY_APPLOG_URL));

		// au Wi-Fi接続情報
		dataManager.setAuWifiSize((String) parameter.get(KEY_AU_WIFI_SIZE));
		dataManager.setAuWifiUrl((String) parameter.get(KEY_AU_WIFI_URL));
		dataManager.setLifelogUrl((String) parameter.get(KEY_LIFELOG_URL));
		dataManager.setShowAppIntervalInfo((String)parameter.get(KEY_SETTING_SHOW_APP_INTERVAL_INFO));
	}

	/**
	 * Each write error is printed and dropped, so it never aborts the update. If the key write
	 * throws, the secret write is skipped.
	 */
	private void saveCpKeyAndSecret(String cpKey, String cpSecret) {
		KSLUtil kslUtil = new KSLUtil(context);
		try {
			kslUtil.writeToKsfHashMapSimple("KEY_CP_KEY", cpKey);
			kslUtil.writeToKsfHashMapSimple("KEY_CP_SECRET", cpSecret);
		} catch (OutOfMemoryError e) {
			e.printStackTrace();
		} catch (InsufficientStorageException e) {
			e.printStackTrace();
		} catch (NullPointerException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

    /**
     * The singleton's accessList field is set first because the save call takes only the context.
     * Resources.NotFoundException is printed and dropped.
     */
    private void saveAccessList (List<XLink> accessList) {
        try {
            SaveData.getInstance().accessList = accessList;
            SaveData.getInstance().saveAccessList(context);
        } catch (Resources.NotFoundException e) {
            e.printStackTrace();
        }
    }

	/**
	 * Parses the text as an int: "30" stores 30. Empty or null text leaves the stored value alone.
	 * Non-numeric text throws NumberFormatException, which nothing in this method catches.
	 */
	private void saveCachePeriod(String cachePeriod) {
		if (TextUtils.isEmpty(cachePeriod)) {
			return;
		}
		SaveData.getInstance().cacheRetentionPeriod = Integer.parseInt(cachePeriod);
		SaveData.getInstance().saveCacheRetentionPeriod(context);
	}

	/**
	 * Same parse rules as saveCachePeriod: "500" stores 500, empty keeps the old value, and
	 * non-numeric text throws.
	 */
	private void saveLimitFreeSpace(String limitFreeSpace) {
		if (TextUtils.isEmpty(limitFreeSpace)) {
			return;
		}
		SaveData.getInstance().limitFreeSpace = Integer.parseInt(limitFreeSpace);
		SaveData.getInstance().saveLimitFreeSpace(context);
	}

	/**
	 * Unlike the two int helpers above, this helper and those after it store the text as given,
	 * without parsing. So any non-empty string is accepted.
	 */
	private void saveLicenseauthCachePeriod(String licenseauthCachePeriod) {
		if (TextUtils.isEmpty(licenseauthCachePeriod)) {
			return;
		}
		SaveData.getInstance().licenseauthCachePeriod = licenseauthCachePeriod;
		SaveData.getInstance().saveLicenseauthCachePeriod(context);
	}

	private void saveCpLicenseauthCachePeriod(String cpLicenseauthCachePeriod) {
		if (TextUtils.isEmpty(cpLicenseauthCachePeriod)) {
			return;
		}
		SaveData.getInstance().cpLicenseauthCachePeriod = cpLicenseauthCachePeriod;
		SaveData.getInstance().saveCpLicenseauthCachePeriod(context);
	}

	private void saveForeignlicenseauthPeriod(String foreignLicenseauthPeriod) {
		if (TextUtils.isEmpty(foreignLicenseauthPeriod)) {
			return;
		}
		SaveData.getInstance().foreignLicenseauthPeriod = foreignLicenseauthPeriod;
		SaveData.getInstance().saveForeignLicenseauthPeriod(context);
	}

	private void saveSmartpassAuthorizePeriod(String smartpassAuthorizePeriod) {
		if (TextUtils.isEmpty(smartpassAuthorizePeriod)) {
			return;
		}
		SaveData.getInstance().smartpassAuthorizePeriod = smartpassAuthorizePeriod;
		SaveData.getInstance().saveSmartpassAuthorizePeriod(context);
	}

	private void saveLicenseauthCacheKeepPeriod(String lPeriod) {
		if (TextUtils.isEmpty(lPeriod)) {
			return;
		}
		SaveData.getInstance().licenseauthCacheKeepPeriod = lPeriod;
		SaveData.getInstance().saveLicenseauthCacheKeepPeriod(context);
	}

	private void saveLicenseauthCacheExtendPeriod(String lPeriod) {
		if (TextUtils.isEmpty(lPeriod)) {
			return;
		}
		SaveData.getInstance().licenseauthCacheExtendPeriod = lPeriod;
		SaveData.getInstance().saveLicenseauthCacheExtendPeriod(context);
	}

}
