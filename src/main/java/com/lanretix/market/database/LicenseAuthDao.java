/*
 * Caches license authentication results for each package in one key-value file in the app's
 * private data directory. Every key joins a field prefix, the ID from
 * ProtectedDataManager.getAuOneId() and the package name, so entries written under one ID are not
 * visible under another. createLicenseAuthDao builds one shared instance and stores the Context
 * that every method uses to find the file. Two key families sit side by side in that file. insert,
 * selectLicenseAuth and deleteLicenseAuth handle the KEY_LICENSE_AUTH_* keys. insertMarket,
 * selectMarketLicenseAuth, deleteMarketLicenseAuth and deleteMarketLicenseAuthList handle the
 * KEY_MARKET_LICENSE_AUTH_* keys and KEY_CACHE_EXTEND_PERIOD_FLG.
 */
package com.lanretix.market.database;

import android.content.Context;
import android.text.TextUtils;

import com.lanretix.market.data.ApplicationInfo;
import com.lanretix.market.data.KslFile;
import com.lanretix.market.data.LicenseAuthData;
import com.lanretix.market.device.ProtectedDataManager;
import com.lanretix.market.exception.DatabaseException;
import com.lanretix.market.exception.InsufficientStorageException;
import com.lanretix.market.util.KLog;
import com.lanretix.market.util.KSLUtil;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Keeps no cached values in fields. Each method builds its own KSLUtil, or File, pointing at the
 * same path, so the only state shared between calls is the stored Context and the file's contents.
 */
public class LicenseAuthDao {

	// ###################################################
	// Key - Value File(KSF) Constants
	// ###################################################
	// Physical Table Name
    public static final String TABLE_LICENSE_AUTH = "D_LICENSE_AUTH";

	// ####################################################
	// Physical Field Constants
	// ####################################################
	/** ID */
    public static final String COLUMN_ID = "_id";
    /** PackageName */
    public static final String COLUMN_PACKAGE_NAME = "package_name";
    /** LicenseAuthInfo */
    public static final String COLUMN_LICENSE_AUTH_INFO = "license_auth_info";
    /** CacheTime */
    public static final String COLUMN_CACHE_TIME = "cache_time";
    /** ElapsedTime */
    public static final String COLUMN_ELAPSED_TIME = "elapsed_time";
    /** CreateTime */
    public static final String COLUMN_CREATE_TIME = "create_time";
    /** AccountStatus */
    public static final String COLUMN_ACCOUNT_STATUS = "account_status";

    /**
     * Joins the field prefix, the ID and the package name in that order. For ID "abc" and package
     * "com.example.app" the cache-time key becomes KEY_LICENSE_AUTH_CACHETIME_abc_com.example.app.
     * Readers, writers and deleters must build keys with the same prefix and order, or they will
     * address different entries.
     */
    private static final String KEY_STR_SEPARATOR = "_";

    // ####################################################
	// Create Table SQL
	// ####################################################
	/** Create License Auth Table SQL */
	public static final String CREATE_TABLE_LICENSE = "create table "
			+ TABLE_LICENSE_AUTH
			+ "("
			+ COLUMN_ID
			+ " integer primary key autoincrement, "
			+ COLUMN_PACKAGE_NAME
			+ " text unique not null, "
			+ COLUMN_LICENSE_AUTH_INFO
			+ " text not null, "
			+ COLUMN_CACHE_TIME
			+ " integer, "
			+ COLUMN_ELAPSED_TIME
			+ " integer, "
			+ COLUMN_CREATE_TIME
			+ " text,"
			+ COLUMN_ACCOUNT_STATUS
			+ " integer"
			+ ")";

	// ####################################################
	// Drop Table SQL
	// ####################################################
	/** Drop License Auth Table SQL */
	public static final String DROP_TABLE_LICENSE = "DROP_TABLE_LICENSE "
			+ TABLE_LICENSE_AUTH;

	/** Logger Class Name */
	private static final String TAG = "LicenseAuthDao";

	/** LicenseAuthDao Instance */
	private static LicenseAuthDao instance = null;

	/** Application Context */
	private Context context = null;

	/**
	 * Constructor.
	 * <p>
	 * Prohibited generation from outside
	 * </p>
	 *
	 */
	private LicenseAuthDao() {
	}

	/**
	 * Returns the single shared instance and creates it on the first call. Only the Context passed
	 * on that first call is stored, because later calls skip init, so the instance keeps using the
	 * first caller's context for every file path.
	 */
	public static LicenseAuthDao createLicenseAuthDao(final Context context)
			throws DatabaseException {
		// Based on the design of the singleton pattern
		if (instance == null) {
			// The unlocked check above avoids taking the lock once the instance exists. The second
			// check inside the lock stops two threads that both saw null from each creating and
			// initialising their own instance.
			synchronized (LicenseAuthDao.class) {
				if (instance == null) {
					instance = new LicenseAuthDao();
					// init runs inside the lock, before any caller that entered this block
					// receives the instance.
					instance.init(context);
				}
			}
		}
		// On every call after the first, this is reached without locking and the context argument
		// is ignored.
		return instance;
	}

	/**
	 * <p>
	 * Initialization processing
	 * </p>
	 *
	 * @param context
	 *            Application Context
	 * @exception DatabaseException
	 */
	private void init(final Context context) throws DatabaseException {
		// Every file path below is built from this context's package name, so all methods read and
		// write the same file.
		this.context = context;
	}

	/**
	 * <p>
	 * Release processing
	 * </p>
	 */
	public void destroy() {
		// Only logs. The instance and its context stay in place, so createLicenseAuthDao keeps
		// returning the same object afterwards.
		KLog.d(TAG, "destroy");
	}

	/**
	 * Select License Auth info.
	 *
	 * @param packageName
	 *            Package Name
	 * @throws OutOfMemoryError
	 * @throws InsufficientStorageException
	 * @throws IOException
	 *             if unable to close the file after reading
	 * @throws FileNotFoundException
	 *             if file could not be found
	 * @throws NullPointerException
	 * @return License Auth Data
	 */
	public LicenseAuthData selectLicenseAuth(final String packageName, final boolean isOpen) throws FileNotFoundException, IOException, OutOfMemoryError, InsufficientStorageException, NullPointerException {

        // Returns null when the ID is unavailable or when any required key is missing, so a partly
        // written entry reads as no cache at all. Otherwise it returns an object filled from the
        // parsed stored strings.
        LicenseAuthData licenseAuthData = null;
        licenseAuthData = new LicenseAuthData();

        // A fresh KSLUtil per call, pointed at the file by setFilePath before any read; the reads
        // below depend on that path being set first.
        KSLUtil ksl = new KSLUtil(context);
        // For context package com.example the path is
        // /data/data/com.example/market_license_auth.ksf. Every method in this class builds this
        // same path.
        final String ksfPath = String.format("/data/data/%s/market_license_auth.ksf", context.getPackageName());
        ksl.setFilePath(ksfPath);

        // The ID is part of every key, so without it no entry can be addressed and the lookup is
        // skipped with a null result.
        final String ksfAuOneId = ProtectedDataManager.getInstance().getAuOneId();
        if(ksfAuOneId == null) {
            KLog.d(TAG, "キャッシュ取得スキップ：システムau ID取得失敗");
            return null;
        }

        //KSFには複数のau idごとにデータを保存している。
        //au_idとpackagename紐づけ対象とするデータ
        //1.packagename
        //2.キャッシュ時間
        //3.ライセンス認証情報暗号値
        //4.経過時間
        //5.作成時間
        //6.アカウントステータス
        //7.B&Uステータス
        //8.プレミアムステータス
        //9.ログ利用ステータス
        //10.SEED値
        //11.auフラグ
        //12.UQ無線フラグ
        //Key命名例
        //           KEY_LICENSE_AUTH_PACKAGE_NAME_{au_id}_{packagename}

        //au idとpackagenameをキーに紐づけるデータを検索する。

        final String strKeyCacheTime = "KEY_LICENSE_AUTH_CACHETIME" + KEY_STR_SEPARATOR + ksfAuOneId + KEY_STR_SEPARATOR + packageName;
        // Logs only the ID-and-package suffix that all keys of this entry share.
        KLog.d(TAG, "ライセンス認証情報キャッシュ検索(KEYの後置文字列)：" + ksfAuOneId + KEY_STR_SEPARATOR + packageName);

        // Cache time is read first. If it is absent, the remaining keys are not read at all.
        final String ksfDataCacheTime = ksl.readToKsfHashMapSimple(strKeyCacheTime);
        if(ksfDataCacheTime == null) {
            return null;
        }
        // Each following field repeats the same pattern: read one key and return null if it is
        // missing. That makes nine required keys when isOpen is false and eleven when it is true.
        // The package-name key that insert writes is not read here.
        final String ksfDataLicenceAuthInfo = ksl.readToKsfHashMapSimple("KEY_LICENSE_AUTH_INFO" + KEY_STR_SEPARATOR + ksfAuOneId+ KEY_STR_SEPARATOR + packageName);
        if(ksfDataLicenceAuthInfo == null) {
            return null;
        }
        final String ksfDataElapsedTime = ksl.readToKsfHashMapSimple("KEY_LICENSE_AUTH_ELAPSEDTIME" + KEY_STR_SEPARATOR + ksfAuOneId+ KEY_STR_SEPARATOR + packageName);
        if(ksfDataElapsedTime == null) {
            return null;
        }
        final String ksfDataCreateTime = ksl.readToKsfHashMapSimple("KEY_LICENSE_AUTH_CREATE_TIME" + KEY_STR_SEPARATOR + ksfAuOneId+ KEY_STR_SEPARATOR + packageName);
        if(ksfDataCreateTime == null) {
            return null;
        }
        final String ksfDataAccountStatus = ksl.readToKsfHashMapSimple("KEY_LICENSE_AUTH_ACCOUNT_STATUS" + KEY_STR_SEPARATOR + ksfAuOneId+ KEY_STR_SEPARATOR + packageName);
        if(ksfDataAccountStatus == null) {
            return null;
        }
        final String ksfDataBuStatus = ksl.readToKsfHashMapSimple("KEY_LICENSE_AUTH_BU_STATUS" + KEY_STR_SEPARATOR + ksfAuOneId+ KEY_STR_SEPARATOR + packageName);
        if(ksfDataBuStatus == null) {
            return null;
        }
        final String ksfDataPremiumStatus = ksl.readToKsfHashMapSimple("KEY_LICENSE_AUTH_PREMIUM_STATUS" + KEY_STR_SEPARATOR + ksfAuOneId+ KEY_STR_SEPARATOR + packageName);
        if(ksfDataPremiumStatus == null) {
            return null;
        }
        final String ksfDataLogStatus = ksl.readToKsfHashMapSimple("KEY_LICENSE_AUTH_LOG_STATUS" + KEY_STR_SEPARATOR + ksfAuOneId+ KEY_STR_SEPARATOR + packageName);
        if(ksfDataLogStatus == null) {
            return null;
        }
        final String ksfDataSeed = ksl.readToKsfHashMapSimple("KEY_LICENSE_AUTH_SEED" + KEY_STR_SEPARATOR + ksfAuOneId+ KEY_STR_SEPARATOR + packageName);
        if(ksfDataSeed == null) {
            return null;
        }
        String ksfDataAuFlg = null;
        String ksfDataUqFlg = null;
        // The two flag keys are required only when isOpen is true. With isOpen false they are
        // neither read nor checked, so an entry written without them still loads.
        if (isOpen) {
            ksfDataAuFlg = ksl.readToKsfHashMapSimple("KEY_LICENSE_AUTH_AU_FLG" + KEY_STR_SEPARATOR + ksfAuOneId + KEY_STR_SEPARATOR + packageName);
            if (ksfDataAuFlg == null) {
                return null;
            }
            ksfDataUqFlg = ksl.readToKsfHashMapSimple("KEY_LICENSE_AUTH_UQ_FLG" + KEY_STR_SEPARATOR + ksfAuOneId + KEY_STR_SEPARATOR + packageName);
            if (ksfDataUqFlg == null) {
                return null;
            }
        }

        // Numeric fields were stored through String.valueOf, and these calls reverse that. A
        // stored value that is not a valid number makes Long.valueOf or Integer.valueOf throw
        // NumberFormatException instead of giving a null result.
        licenseAuthData.setCacheTime(Long.valueOf(ksfDataCacheTime));
        licenseAuthData.setLicenseAuthInfo(ksfDataLicenceAuthInfo);
        licenseAuthData.setElapsedTime(Long.valueOf(ksfDataElapsedTime));
        // Create time and auth info were stored as plain strings and are set without parsing.
        licenseAuthData.setCreateTime(ksfDataCreateTime);
        licenseAuthData.setAccountStatus(Integer.valueOf(ksfDataAccountStatus));
        licenseAuthData.setBuStatus(Integer.valueOf(ksfDataBuStatus));
        licenseAuthData.setPremiumStatus(Integer.valueOf(ksfDataPremiumStatus));
        licenseAuthData.setLogStatus(Integer.valueOf(ksfDataLogStatus));
        licenseAuthData.setSeed(ksfDataSeed);
        // The flags are set only when they were read. With isOpen false this method does not touch
        // them, so they keep the values a new LicenseAuthData holds.
        if (isOpen) {
            licenseAuthData.setAuFlg(Integer.valueOf(ksfDataAuFlg));
            licenseAuthData.setUqFlg(Integer.valueOf(ksfDataUqFlg));

        }

        return licenseAuthData;
	}

	/**
	 * Insert License Auth info
	 *
	 * @param licenseAuthData
	 *            License Auth Data
	 * @exception NullPointerException
	 *                Package Name is null or Empty
	 * @throws NullPointerException
	 * @throws IOException
	 * @throws InsufficientStorageException
	 * @throws OutOfMemoryError
	 */
	public void insert(LicenseAuthData licenseAuthData, final boolean isOpen) throws OutOfMemoryError, InsufficientStorageException, IOException, NullPointerException {

        // The package name is the only part of each key that the caller supplies, so it is checked
        // before anything is written.
        final String packageName = licenseAuthData.getPackageName();
        if (packageName == null || TextUtils.isEmpty(packageName)) {
            // throw null raises a NullPointerException, which is how a null or empty package name
            // is reported.
            throw null;
        }

        // Same file and same setup as selectLicenseAuth, so values written here are found by its
        // reads.
        KSLUtil ksl = new KSLUtil(context);
        final String ksfPath = String.format("/data/data/%s/market_license_auth.ksf", context.getPackageName());
        ksl.setFilePath(ksfPath);

        // Without the ID nothing is written, and the method returns normally without an exception.
        final String ksfAuOneId = ProtectedDataManager.getInstance().getAuOneId();
        if (ksfAuOneId == null) {
            KLog.d(TAG, "キャッシュ保存スキップ：システムau ID取得失敗");
            return;
        }

        //KSFには複数のpackage_nameを保存するため、基本的にそれぞれをkey-value形式で格納・更新

        final String strKeyPackageName = "KEY_LICENSE_AUTH_PACKAGE_NAME" + KEY_STR_SEPARATOR + ksfAuOneId + KEY_STR_SEPARATOR + packageName;
        // Logs only the suffix shared by all keys of this entry.
        KLog.d(TAG,"ライセンス認証情報キャッシュ登録(KEYの後置文字列)：" + ksfAuOneId + KEY_STR_SEPARATOR + packageName);
        // The package-name key is written so the entry records its package. selectLicenseAuth does
        // not read it, and deleteLicenseAuth removes it along with the rest.
        ksl.writeToKsfHashMapSimple(strKeyPackageName, packageName);

        // Each field is written under its own key in a separate call. If one call throws, the keys
        // written before it stay in the file, and selectLicenseAuth returns null for the entry
        // until every required key exists.
        final String strKeyCacheTime = "KEY_LICENSE_AUTH_CACHETIME" + KEY_STR_SEPARATOR + ksfAuOneId+ KEY_STR_SEPARATOR + packageName;
        // For a cache time of 1500 the stored text is "1500", which selectLicenseAuth turns back
        // into 1500 with Long.valueOf.
        ksl.writeToKsfHashMapSimple(strKeyCacheTime, String.valueOf(licenseAuthData.getCacheTime()));

        final String strCacheAuthInfo = "KEY_LICENSE_AUTH_INFO" + KEY_STR_SEPARATOR + ksfAuOneId+ KEY_STR_SEPARATOR + packageName;
        // Auth info, and create time below, are stored as given, without String.valueOf.
        ksl.writeToKsfHashMapSimple(strCacheAuthInfo, licenseAuthData.getLicenseAuthInfo());

        final String strKeyElapsedTime = "KEY_LICENSE_AUTH_ELAPSEDTIME" + KEY_STR_SEPARATOR + ksfAuOneId+ KEY_STR_SEPARATOR + packageName;
        ksl.writeToKsfHashMapSimple(strKeyElapsedTime, String.valueOf(licenseAuthData.getElapsedTime()));

        final String strKeyAccountCreateTime = "KEY_LICENSE_AUTH_CREATE_TIME" + KEY_STR_SEPARATOR + ksfAuOneId+ KEY_STR_SEPARATOR + packageName;
        ksl.writeToKsfHashMapSimple(strKeyAccountCreateTime, licenseAuthData.getCreateTime());

        final String strKeyAccountStatus = "KEY_LICENSE_AUTH_ACCOUNT_STATUS" + KEY_STR_SEPARATOR + ksfAuOneId+ KEY_STR_SEPARATOR + packageName;
        // The status fields are stored as decimal text so that Integer.valueOf in
        // selectLicenseAuth can parse them back.
        ksl.writeToKsfHashMapSimple(strKeyAccountStatus, String.valueOf(licenseAuthData.getAccountStatus()));

        final String strKeyBUStatus = "KEY_LICENSE_AUTH_BU_STATUS" + KEY_STR_SEPARATOR + ksfAuOneId+ KEY_STR_SEPARATOR + packageName;
        ksl.writeToKsfHashMapSimple(strKeyBUStatus, String.valueOf(licenseAuthData.getBuStatus()));

        final String strKeyPremiumStatus = "KEY_LICENSE_AUTH_PREMIUM_STATUS" + KEY_STR_SEPARATOR + ksfAuOneId+ KEY_STR_SEPARATOR + packageName;
        ksl.writeToKsfHashMapSimple(strKeyPremiumStatus, String.valueOf(licenseAuthData.getPremiumStatus()));

        final String strKeyLogStatus = "KEY_LICENSE_AUTH_LOG_STATUS" + KEY_STR_SEPARATOR + ksfAuOneId+ KEY_STR_SEPARATOR + packageName;
        ksl.writeToKsfHashMapSimple(strKeyLogStatus, String.valueOf(licenseAuthData.getLogStatus()));

        final String strKeySeed = "KEY_LICENSE_AUTH_SEED" + KEY_STR_SEPARATOR + ksfAuOneId+ KEY_STR_SEPARATOR + packageName;
        ksl.writeToKsfHashMapSimple(strKeySeed, String.valueOf(licenseAuthData.getSeed()));

        // Flags are written only when isOpen is true. With isOpen false, any flag value stored
        // earlier under the same key is left as it was.
        if (isOpen) {
            final String strKeyAUFlg = "KEY_LICENSE_AUTH_AU_FLG" + KEY_STR_SEPARATOR + ksfAuOneId + KEY_STR_SEPARATOR + packageName;
            ksl.writeToKsfHashMapSimple(strKeyAUFlg, String.valueOf(licenseAuthData.getAuFlg()));

            final String strKeyUQFlg = "KEY_LICENSE_AUTH_UQ_FLG" + KEY_STR_SEPARATOR + ksfAuOneId + KEY_STR_SEPARATOR + packageName;
            ksl.writeToKsfHashMapSimple(strKeyUQFlg, String.valueOf(licenseAuthData.getUqFlg()));
        }
	}

	/**
	 * Insert License Auth info
	 *
	 * @param licenseAuthData
	 *            License Auth Data
	 * @exception NullPointerException
	 *                Package Name is null or Empty
	 * @throws NullPointerException
	 * @throws IOException
	 * @throws InsufficientStorageException
	 * @throws OutOfMemoryError
	 */
	public void insertMarket(final LicenseAuthData licenseAuthData, final boolean isOpen) throws OutOfMemoryError, InsufficientStorageException, IOException, NullPointerException {

        // Same package-name guard as insert. A null or empty name throws NullPointerException
        // before the file is touched.
        final String packageName = licenseAuthData.getPackageName();
        if(packageName == null || TextUtils.isEmpty(packageName)){
            throw null;
        }

        KSLUtil ksl = new KSLUtil(context);
        final String ksfPath = String.format("/data/data/%s/market_license_auth.ksf", context.getPackageName());
        ksl.setFilePath(ksfPath);

        // Without the ID the save is skipped and the method returns normally.
        final String ksfAuOneId = ProtectedDataManager.getInstance().getAuOneId();
        if (ksfAuOneId == null) {
            KLog.d(TAG, "キャッシュ保存スキップ：システムau ID取得失敗");
            return;
        }

        //KSFには複数のpackage_nameを保存・更新・削除するため、基本的にそれぞれをkey-value形式で格納

        final String strKeyPackageName = "KEY_MARKET_LICENSE_AUTH_PACKAGE_NAME" + KEY_STR_SEPARATOR + ksfAuOneId + KEY_STR_SEPARATOR + packageName;
        KLog.d(TAG,"ライセンス認証情報キャッシュ登録(KEYの後置文字列)：" + ksfAuOneId + KEY_STR_SEPARATOR + packageName);
        // Uses the KEY_MARKET_LICENSE_AUTH_ prefix and the getMarket* getters. This entry
        // therefore sits beside the one insert writes for the same ID and package, without
        // overwriting it.
        ksl.writeToKsfHashMapSimple(strKeyPackageName, packageName);

        final String strKeyCacheTime = "KEY_MARKET_LICENSE_AUTH_CACHETIME" + KEY_STR_SEPARATOR + ksfAuOneId+ KEY_STR_SEPARATOR + packageName;
        // Market cache time is written as decimal text, the form selectMarketLicenseAuth parses
        // with Long.valueOf.
        ksl.writeToKsfHashMapSimple(strKeyCacheTime, String.valueOf(licenseAuthData.getMarketCacheTime()));

        final String strCacheAuthInfo = "KEY_MARKET_LICENSE_AUTH_INFO" + KEY_STR_SEPARATOR + ksfAuOneId+ KEY_STR_SEPARATOR + packageName;
        ksl.writeToKsfHashMapSimple(strCacheAuthInfo, licenseAuthData.getMarketLicenseAuthInfo());

        final String strKeyElapsedTime = "KEY_MARKET_LICENSE_AUTH_ELAPSEDTIME" + KEY_STR_SEPARATOR + ksfAuOneId+ KEY_STR_SEPARATOR + packageName;
        ksl.writeToKsfHashMapSimple(strKeyElapsedTime, String.valueOf(licenseAuthData.getMarketElapsedTime()));

        final String strKeyAccountCreateTime = "KEY_MARKET_LICENSE_AUTH_CREATE_TIME" + KEY_STR_SEPARATOR + ksfAuOneId+ KEY_STR_SEPARATOR + packageName;
        ksl.writeToKsfHashMapSimple(strKeyAccountCreateTime, licenseAuthData.getMarketCreateTime());

        final String strKeyAccountStatus = "KEY_MARKET_LICENSE_AUTH_ACCOUNT_STATUS" + KEY_STR_SEPARATOR + ksfAuOneId+ KEY_STR_SEPARATOR + packageName;
        ksl.writeToKsfHashMapSimple(strKeyAccountStatus, String.valueOf(licenseAuthData.getMarketAccountStatus()));

        final String strKeyBUStatus = "KEY_MARKET_LICENSE_AUTH_BU_STATUS" + KEY_STR_SEPARATOR + ksfAuOneId+ KEY_STR_SEPARATOR + packageName;
        ksl.writeToKsfHashMapSimple(strKeyBUStatus, String.valueOf(licenseAuthData.getMarketBuStatus()));

        final String strKeyPremiumStatus = "KEY_MARKET_LICENSE_AUTH_PREMIUM_STATUS" + KEY_STR_SEPARATOR + ksfAuOneId+ KEY_STR_SEPARATOR + packageName;
        ksl.writeToKsfHashMapSimple(strKeyPremiumStatus, String.valueOf(licenseAuthData.getMarketPremiumStatus()));

        final String strKeyLogStatus = "KEY_MARKET_LICENSE_AUTH_LOG_STATUS" + KEY_STR_SEPARATOR + ksfAuOneId+ KEY_STR_SEPARATOR + packageName;
        ksl.writeToKsfHashMapSimple(strKeyLogStatus, String.valueOf(licenseAuthData.getMarketLogStatus()));

        final String strKeySeed = "KEY_MARKET_LICENSE_AUTH_SEED" + KEY_STR_SEPARATOR + ksfAuOneId+ KEY_STR_SEPARATOR + packageName;
        ksl.writeToKsfHashMapSimple(strKeySeed, String.valueOf(licenseAuthData.getMarketSeed()));

        /* キャッシュ期間延長フラグ */
        final String strKeyCacheExtendPeriodFlg = "KEY_CACHE_EXTEND_PERIOD_FLG" + KEY_STR_SEPARATOR + ksfAuOneId+ KEY_STR_SEPARATOR + packageName;
        // キャッシュ期間延長フラグがnull、または、空文字の場合はキーを削除する
        if (TextUtils.isEmpty(licenseAuthData.getCacheExtendPeriodFlg())) {
            // A null or empty flag removes the key instead of storing an empty string.
            // selectMarketLicenseAuth then reads null for it and passes that null through.
            ksl.delete(strKeyCacheExtendPeriodFlg);
        } else {
            // A non-empty flag is stored as given and overwrites any earlier value for this ID and
            // package.
            ksl.writeToKsfHashMapSimple(strKeyCacheExtendPeriodFlg, licenseAuthData.getCacheExtendPeriodFlg());
        }

        // As in insert, the market flag keys are written only when isOpen is true, and earlier
        // values stay in place otherwise.
        if (isOpen) {
            final String strKeyAUFlg = "KEY_MARKET_LICENSE_AUTH_AU_FLG" + KEY_STR_SEPARATOR + ksfAuOneId + KEY_STR_SEPARATOR + packageName;
            ksl.writeToKsfHashMapSimple(strKeyAUFlg, String.valueOf(licenseAuthData.getMarketAuFlg()));

            final String strKeyUQFlg = "KEY_MARKET_LICENSE_AUTH_UQ_FLG" + KEY_STR_SEPARATOR + ksfAuOneId + KEY_STR_SEPARATOR + packageName;
            ksl.writeToKsfHashMapSimple(strKeyUQFlg, String.valueOf(licenseAuthData.getMarketUqFlg()));
        }
	}

	/**
	 * Delete LicenseAuth info.
	 *
	 * @param packageName
	 *            Package Name
	 * @throws FileNotFoundException
	 * @throws OutOfMemoryError
	 * @throws InsufficientStorageException
	 * @throws IOException
	 */
	public void deleteLicenseAuth(String packageName) throws FileNotFoundException, OutOfMemoryError, InsufficientStorageException, IOException {

        // The log names the table and column, although removal happens in the key-value file.
        KLog.i(TAG, "DELETE " + TABLE_LICENSE_AUTH + " : " + COLUMN_PACKAGE_NAME
                + " = " + packageName);

        // Same file setup as insert, so the keys built below match the ones insert wrote.
        KSLUtil ksl = new KSLUtil(context);
        final String ksfPath = String.format("/data/data/%s/market_license_auth.ksf", context.getPackageName());
        ksl.setFilePath(ksfPath);

        // Deletion needs the ID the entry was written under. Without it the method returns without
        // removing anything.
        final String ksfAuOneId = ProtectedDataManager.getInstance().getAuOneId();
        if(ksfAuOneId == null) {
            KLog.d(TAG, "キャッシュ削除スキップ：システムau ID取得失敗");
            return;
        }

        final String strKeyPackageName = "KEY_LICENSE_AUTH_PACKAGE_NAME" + KEY_STR_SEPARATOR + ksfAuOneId + KEY_STR_SEPARATOR + packageName;
        KLog.d(TAG,"ライセンス認証情報キャッシュ削除(KEYの後置文字列)：" + ksfAuOneId + KEY_STR_SEPARATOR + packageName);

        //ksfファイルからCOLUMN_PACKAGE_NAMEに紐づく値を削除
        ksl.delete(strKeyPackageName);
        // Every key that insert can write is removed in turn, one KSLUtil.delete call per key.
        ksl.delete("KEY_LICENSE_AUTH_CACHETIME" + KEY_STR_SEPARATOR + ksfAuOneId+ KEY_STR_SEPARATOR + packageName);
        ksl.delete("KEY_LICENSE_AUTH_INFO" + KEY_STR_SEPARATOR + ksfAuOneId+ KEY_STR_SEPARATOR + packageName);
        ksl.delete("KEY_LICENSE_AUTH_ELAPSEDTIME" + KEY_STR_SEPARATOR + ksfAuOneId+ KEY_STR_SEPARATOR + packageName);
        ksl.delete("KEY_LICENSE_AUTH_CREATE_TIME" + KEY_STR_SEPARATOR + ksfAuOneId+ KEY_STR_SEPARATOR + packageName);
        ksl.delete("KEY_LICENSE_AUTH_ACCOUNT_STATUS" + KEY_STR_SEPARATOR + ksfAuOneId+ KEY_STR_SEPARATOR + packageName);
        ksl.delete("KEY_LICENSE_AUTH_BU_STATUS" + KEY_STR_SEPARATOR + ksfAuOneId+ KEY_STR_SEPARATOR + packageName);
        ksl.delete("KEY_LICENSE_AUTH_PREMIUM_STATUS" + KEY_STR_SEPARATOR + ksfAuOneId+ KEY_STR_SEPARATOR + packageName);
        ksl.delete("KEY_LICENSE_AUTH_LOG_STATUS" + KEY_STR_SEPARATOR + ksfAuOneId+ KEY_STR_SEPARATOR + packageName);
        ksl.delete("KEY_LICENSE_AUTH_SEED" + KEY_STR_SEPARATOR + ksfAuOneId+ KEY_STR_SEPARATOR + packageName);
        // Both flag keys are removed whatever isOpen was when the entry was written.
        ksl.delete("KEY_LICENSE_AUTH_AU_FLG" + KEY_STR_SEPARATOR + ksfAuOneId + KEY_STR_SEPARATOR + packageName);
        ksl.delete("KEY_LICENSE_AUTH_UQ_FLG" + KEY_STR_SEPARATOR + ksfAuOneId + KEY_STR_SEPARATOR + packageName);

	}

	/**
	 * Delete LicenseAuth info.
	 *
	 * @param packageName
	 *            Package Name
	 * @throws FileNotFoundException
	 * @throws OutOfMemoryError
	 * @throws InsufficientStorageException
	 * @throws IOException
	 */
	public void deleteMarketLicenseAuth(String packageName) throws FileNotFoundException, OutOfMemoryError, InsufficientStorageException, IOException {

        // Same logging as deleteLicenseAuth. The keys removed below belong to the market family.
        KLog.i(TAG, "DELETE " + TABLE_LICENSE_AUTH + " : " + COLUMN_PACKAGE_NAME
                + " = " + packageName);

        KSLUtil ksl = new KSLUtil(context);
        final String ksfPath = String.format("/data/data/%s/market_license_auth.ksf", context.getPackageName());
        ksl.setFilePath(ksfPath);

        // With no ID the method returns and the market keys for this package stay in the file.
        final String ksfAuOneId = ProtectedDataManager.getInstance().getAuOneId();
        if(ksfAuOneId == null) {
            KLog.d(TAG, "キャッシュ削除スキップ：システムau ID取得失敗");
            return;
        }

        // Removes the 13 keys that insertMarket can write for this ID and package.
        final String strKeyPackageName = "KEY_MARKET_LICENSE_AUTH_PACKAGE_NAME" + KEY_STR_SEPARATOR + ksfAuOneId + KEY_STR_SEPARATOR + packageName;
        KLog.d(TAG,"ライセンス認証情報キャッシュ削除(KEYの後置文字列)：" + ksfAuOneId + KEY_STR_SEPARATOR + packageName);

        //ksfファイルからCOLUMN_PACKAGE_NAMEに紐づく値を削除
        ksl.delete(strKeyPackageName);
        ksl.delete("KEY_MARKET_LICENSE_AUTH_CACHETIME" + KEY_STR_SEPARATOR + ksfAuOneId+ KEY_STR_SEPARATOR + packageName);
        ksl.delete("KEY_MARKET_LICENSE_AUTH_INFO" + KEY_STR_SEPARATOR + ksfAuOneId+ KEY_STR_SEPARATOR + packageName);
        ksl.delete("KEY_MARKET_LICENSE_AUTH_ELAPSEDTIME" + KEY_STR_SEPARATOR + ksfAuOneId+ KEY_STR_SEPARATOR + packageName);
        ksl.delete("KEY_MARKET_LICENSE_AUTH_CREATE_TIME" + KEY_STR_SEPARATOR + ksfAuOneId+ KEY_STR_SEPARATOR + packageName);
        ksl.delete("KEY_MARKET_LICENSE_AUTH_ACCOUNT_STATUS" + KEY_STR_SEPARATOR + ksfAuOneId+ KEY_STR_SEPARATOR + packageName);
        ksl.delete("KEY_MARKET_LICENSE_AUTH_BU_STATUS" + KEY_STR_SEPARATOR + ksfAuOneId+ KEY_STR_SEPARATOR + packageName);
        ksl.delete("KEY_MARKET_LICENSE_AUTH_PREMIUM_STATUS" + KEY_STR_SEPARATOR + ksfAuOneId+ KEY_STR_SEPARATOR + packageName);
        ksl.delete("KEY_MARKET_LICENSE_AUTH_LOG_STATUS" + KEY_STR_SEPARATOR + ksfAuOneId+ KEY_STR_SEPARATOR + packageName);
        // The cache-extension flag key, written only by insertMarket, is removed here together
        // with the market keys. deleteLicenseAuth does not touch it.
        ksl.delete("KEY_CACHE_EXTEND_PERIOD_FLG" + KEY_STR_SEPARATOR + ksfAuOneId+ KEY_STR_SEPARATOR + packageName);
        ksl.delete("KEY_MARKET_LICENSE_AUTH_SEED" + KEY_STR_SEPARATOR + ksfAuOneId+ KEY_STR_SEPARATOR + packageName);
        // The flag keys are removed whether or not insertMarket wrote them with isOpen set.
        ksl.delete("KEY_MARKET_LICENSE_AUTH_AU_FLG" + KEY_STR_SEPARATOR + ksfAuOneId + KEY_STR_SEPARATOR + packageName);
        ksl.delete("KEY_MARKET_LICENSE_AUTH_UQ_FLG" + KEY_STR_SEPARATOR + ksfAuOneId + KEY_STR_SEPARATOR + packageName);

	}

	/**
	 * Removes the market entries of several packages by collecting all their keys into one set and
	 * handing it to KslFile.delete in a single call, instead of one KSLUtil.delete per key.
	 */
	public void deleteMarketLicenseAuthList(List<ApplicationInfo> appInfoList) throws IOException {
		// With no context the file path cannot be built, so the method returns without deleting.
		if (this.context == null) {
			return;
		}

		// Same path as the KSLUtil-based methods, here wrapped in a File for KslFile.delete.
		final String ksfPath = String.format("/data/data/%s/market_license_auth.ksf", this.context.getPackageName());
		File ksfFile = new File(ksfPath);
		// A set, so a package listed twice adds its keys only once. Two distinct packages give 26
		// keys, 13 each.
		Set<String> removeKey = new HashSet<String>();

		// The ID is fetched once and reused for every package in the list. If it is null, nothing
		// is deleted.
		final String ksfAuOneId = ProtectedDataManager.getInstance().getAuOneId();
        if(ksfAuOneId == null) {
            KLog.d(TAG, "キャッシュ削除スキップ：システムau ID取得失敗");
            return;
        }

		// A null list throws NullPointerException here. An empty list leaves the set empty, and
		// KslFile.delete is still called with it.
		for (ApplicationInfo info : appInfoList) {
			String packageName = info.getPackageName();
	        KLog.i(TAG, "DELETE " + TABLE_LICENSE_AUTH + " : " + COLUMN_PACKAGE_NAME
	                + " = " + packageName);

	        KLog.d(TAG,"ライセンス認証情報キャッシュ削除(KEYの後置文字列)：" + ksfAuOneId + KEY_STR_SEPARATOR + packageName);

	        // These are the same 13 keys, in the same prefix and order format, that
	        // deleteMarketLicenseAuth removes one by one.
	        removeKey.add("KEY_MARKET_LICENSE_AUTH_PACKAGE_NAME" + KEY_STR_SEPARATOR + ksfAuOneId + KEY_STR_SEPARATOR + packageName);
	        removeKey.add("KEY_MARKET_LICENSE_AUTH_CACHETIME" + KEY_STR_SEPARATOR + ksfAuOneId+ KEY_STR_SEPARATOR + packageName);
	        removeKey.add("KEY_MARKET_LICENSE_AUTH_INFO" + KEY_STR_SEPARATOR + ksfAuOneId+ KEY_STR_SEPARATOR + packageName);
	        removeKey.add("KEY_MARKET_LICENSE_AUTH_ELAPSEDTIME" + KEY_STR_SEPARATOR + ksfAuOneId+ KEY_STR_SEPARATOR + packageName);
	        removeKey.add("KEY_MARKET_LICENSE_AUTH_CREATE_TIME" + KEY_STR_SEPARATOR + ksfAuOneId+ KEY_STR_SEPARATOR + packageName);
	        removeKey.add("KEY_MARKET_LICENSE_AUTH_ACCOUNT_STATUS" + KEY_STR_SEPARATOR + ksfAuOneId+ KEY_STR_SEPARATOR + packageName);
	        removeKey.add("KEY_MARKET_LICENSE_AUTH_BU_STATUS" + KEY_STR_SEPARATOR + ksfAuOneId+ KEY_STR_SEPARATOR + packageName);
	        removeKey.add("KEY_MARKET_LICENSE_AUTH_PREMIUM_STATUS" + KEY_STR_SEPARATOR + ksfAuOneId+ KEY_STR_SEPARATOR + packageName);
	        removeKey.add("KEY_MARKET_LICENSE_AUTH_LOG_STATUS" + KEY_STR_SEPARATOR + ksfAuOneId+ KEY_STR_SEPARATOR + packageName);
	        // The cache-extension flag key is included so this batch clears what insertMarket
	        // wrote, including that flag.
	        removeKey.add("KEY_CACHE_EXTEND_PERIOD_FLG" + KEY_STR_SEPARATOR + ksfAuOneId+ KEY_STR_SEPARATOR + packageName);
	        removeKey.add("KEY_MARKET_LICENSE_AUTH_SEED" + KEY_STR_SEPARATOR + ksfAuOneId+ KEY_STR_SEPARATOR + packageName);
	        removeKey.add("KEY_MARKET_LICENSE_AUTH_AU_FLG" + KEY_STR_SEPARATOR + ksfAuOneId + KEY_STR_SEPARATOR + packageName);
	        removeKey.add("KEY_MARKET_LICENSE_AUTH_UQ_FLG" + KEY_STR_SEPARATOR + ksfAuOneId + KEY_STR_SEPARATOR + packageName);

		}

		// Each collected key is logged before the delete runs.
		for (String key : removeKey) {
			KLog.d(TAG, "delete key:"+key);
		}

		// One call handles every collected key in the file, so the per-key KSLUtil instance used
		// elsewhere is not needed here.
		KslFile.delete(this.context, ksfFile, removeKey);
	}

	/**
	 * Reads the market key family with the same all-or-nothing rule as selectLicenseAuth: nine
	 * required keys, or eleven when isOpen is true. The cache-extension flag is optional.
	 */
	public LicenseAuthData selectMarketLicenseAuth(final String packageName, final boolean isOpen) throws FileNotFoundException, IOException, OutOfMemoryError, InsufficientStorageException, NullPointerException {

        LicenseAuthData licenseAuthData = null;
        licenseAuthData = new LicenseAuthData();

        // Set up the same way as the other methods, pointing at the shared file before any read.
        KSLUtil ksl = new KSLUtil(context);
        final String ksfPath = String.format("/data/data/%s/market_license_auth.ksf", context.getPackageName());
        ksl.setFilePath(ksfPath);

        // Without the ID no key can be formed, and the lookup returns null.
        final String ksfAuOneId = ProtectedDataManager.getInstance().getAuOneId();
        if(ksfAuOneId == null) {
            KLog.d(TAG, "キャッシュ取得スキップ：システムau ID取得失敗");
            return null;
        }


        // Builds the ID-and-package suffix once and appends it to each prefix. For ID "abc" and
        // package "com.example.app" the cache-time key is
        // KEY_MARKET_LICENSE_AUTH_CACHETIME_abc_com.example.app.
        final String strOneIdPackage = ksfAuOneId + KEY_STR_SEPARATOR + packageName;

        // Logs the shared suffix so a missing entry can be matched to its ID and package.
        KLog.d(TAG, "ライセンス認証情報キャッシュ検索(KEYの後置文字列)：" + strOneIdPackage);

        ////////////////////////////////
        // キャッシュ時間
        ////////////////////////////////
        final String ksfDataCacheTime = ksl.readToKsfHashMapSimple("KEY_MARKET_LICENSE_AUTH_CACHETIME" + KEY_STR_SEPARATOR + strOneIdPackage);
        // Each required key returns null as soon as it is missing, so the caller gets either a
        // full object or nothing.
        if (ksfDataCacheTime == null) {
            return null;
        }
        ////////////////////////////////
        // ライセンス認証情報暗号値
        ////////////////////////////////
        final String ksfDataLicenceAuthInfo = ksl.readToKsfHashMapSimple("KEY_MARKET_LICENSE_AUTH_INFO" + KEY_STR_SEPARATOR + strOneIdPackage);
        if (ksfDataLicenceAuthInfo == null) {
            return null;
        }
        ////////////////////////////////
        // 経過時間
        ////////////////////////////////
        final String ksfDataElapsedTime = ksl.readToKsfHashMapSimple("KEY_MARKET_LICENSE_AUTH_ELAPSEDTIME" + KEY_STR_SEPARATOR + strOneIdPackage);
        if (ksfDataElapsedTime == null) {
            return null;
        }
        ////////////////////////////////
        // 作成時間
        ////////////////////////////////
        final String ksfDataCreateTime = ksl.readToKsfHashMapSimple("KEY_MARKET_LICENSE_AUTH_CREATE_TIME" + KEY_STR_SEPARATOR + strOneIdPackage);
        if (ksfDataCreateTime == null) {
            return null;
        }
        ////////////////////////////////
        // アカウントステータス
        ////////////////////////////////
        final String ksfDataAccountStatus = ksl.readToKsfHashMapSimple("KEY_MARKET_LICENSE_AUTH_ACCOUNT_STATUS" + KEY_STR_SEPARATOR + strOneIdPackage);
        if (ksfDataAccountStatus == null) {
            return null;
        }
        ////////////////////////////////
        // B&Uステータス
        ////////////////////////////////
        final String ksfDataBuStatus = ksl.readToKsfHashMapSimple("KEY_MARKET_LICENSE_AUTH_BU_STATUS" + KEY_STR_SEPARATOR + strOneIdPackage);
        if (ksfDataBuStatus == null) {
            return null;
        }
        ////////////////////////////////
        // プレミアムステータス
        ////////////////////////////////
        final String ksfDataPremiumStatus = ksl.readToKsfHashMapSimple("KEY_MARKET_LICENSE_AUTH_PREMIUM_STATUS" + KEY_STR_SEPARATOR + strOneIdPackage);
        if (ksfDataPremiumStatus == null) {
            return null;
        }
        ////////////////////////////////
        // ログ利用ステータス
        ////////////////////////////////
        final String ksfDataLogStatus = ksl.readToKsfHashMapSimple("KEY_MARKET_LICENSE_AUTH_LOG_STATUS" + KEY_STR_SEPARATOR + strOneIdPackage);
        if (ksfDataLogStatus == null) {
            return null;
        }
        ////////////////////////////////
        // SEED
        ////////////////////////////////
        final String ksfDataSeed = ksl.readToKsfHashMapSimple("KEY_MARKET_LICENSE_AUTH_SEED" + KEY_STR_SEPARATOR + strOneIdPackage);
        if (ksfDataSeed == null) {
            return null;
        }
        ////////////////////////////////
        // auフラグ
        ////////////////////////////////
        String ksfDataAuFlg = null;
        ////////////////////////////////
        // UQ無線フラグ
        ////////////////////////////////
        String ksfDataUqFlg = null;
        // Flag keys are required only with isOpen true, matching when insertMarket writes them.
        if (isOpen) {
            ksfDataAuFlg = ksl.readToKsfHashMapSimple("KEY_MARKET_LICENSE_AUTH_AU_FLG" + KEY_STR_SEPARATOR + strOneIdPackage);
            if (ksfDataAuFlg == null) {
                return null;
            }
            ksfDataUqFlg = ksl.readToKsfHashMapSimple("KEY_MARKET_LICENSE_AUTH_UQ_FLG" + KEY_STR_SEPARATOR + strOneIdPackage);
            if (ksfDataUqFlg == null) {
                return null;
            }
        }

        /* キャッシュ期間延長フラグ */
        final String ksfDataCacheExtendPeriodFlg = ksl.readToKsfHashMapSimple("KEY_CACHE_EXTEND_PERIOD_FLG" + KEY_STR_SEPARATOR + strOneIdPackage);

        // Parses the numeric text written by insertMarket. Non-numeric stored text throws
        // NumberFormatException here.
        licenseAuthData.setMarketCacheTime(Long.valueOf(ksfDataCacheTime));
        licenseAuthData.setMarketLicenseAuthInfo(ksfDataLicenceAuthInfo);
        licenseAuthData.setMarketElapsedTime(Long.valueOf(ksfDataElapsedTime));
        licenseAuthData.setMarketCreateTime(ksfDataCreateTime);
        licenseAuthData.setMarketAccountStatus(Integer.valueOf(ksfDataAccountStatus));
        licenseAuthData.setMarketBuStatus(Integer.valueOf(ksfDataBuStatus));
        licenseAuthData.setMarketPremiumStatus(Integer.valueOf(ksfDataPremiumStatus));
        licenseAuthData.setMarketLogStatus(Integer.valueOf(ksfDataLogStatus));
        // This value may be null because insertMarket deletes the key when the flag is empty. It
        // is passed through as is and does not cause a null return.
        licenseAuthData.setCacheExtendPeriodFlg(ksfDataCacheExtendPeriodFlg);
        licenseAuthData.setMarketSeed(ksfDataSeed);
        // With isOpen false the market flags are left as a new LicenseAuthData holds them.
        if (isOpen) {
            licenseAuthData.setMarketAuFlg(Integer.valueOf(ksfDataAuFlg));
            licenseAuthData.setMarketUqFlg(Integer.valueOf(ksfDataUqFlg));
        }
        // The package name comes from the argument, because none of the keys read above supply it.
        licenseAuthData.setPackageName(packageName);

        // The object carries only market fields, the extension flag and the package name; the
        // fields read by selectLicenseAuth are not filled in here.
        return licenseAuthData;
	}

}
