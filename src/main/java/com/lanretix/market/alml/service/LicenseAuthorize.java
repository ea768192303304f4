/*
 * Answers license-authorization requests for a calling package through an
 * IAppAuthorizeServiceCallback, and can also drop that package's cached results. Each public entry
 * point stores the package name, seed, cache period and mode flags in fields. It then runs a
 * self-permission check, argument checks, a clock check, key-file checks and a login check. After
 * that it answers from a per-app cache, from a market cache, or by posting POST_LICENSE_AUTH to
 * the server. The server reply arrives in taskEndCallback, which may first fetch BU contract
 * status for the premium flag, then saves the cache and replies. The callbacks read the request
 * state from instance fields, so they see whatever the latest entry call stored.
 */
package com.lanretix.market.alml.service;

import android.content.Context;
import android.os.RemoteException;
import android.os.SystemClock;

import com.lanretix.market.DeviceInfoWrapper;
import com.lanretix.market.activity.ActivityAuthorizeError;
import com.lanretix.market.api.CheckVersion;
import com.lanretix.market.data.CpAppAccessManager;
import com.lanretix.market.data.DataManager;
import com.lanretix.market.data.LicenseAuthData;
import com.lanretix.market.data.SaveData;
import com.lanretix.market.database.LicenseAuthDao;
import com.lanretix.market.device.MarketAuthManager;
import com.lanretix.market.device.ProtectedDataManager;
import com.lanretix.market.exception.AppException;
import com.lanretix.market.exception.CriticalException;
import com.lanretix.market.exception.InsufficientStorageException;
import com.lanretix.market.logic.LogicCallback;
import com.lanretix.market.logic.LogicManager;
import com.lanretix.market.logic.LogicParameter;
import com.lanretix.market.logic.LogicType;
import com.lanretix.market.logic.telegram.TelegramPostLicenseAuth;
import com.lanretix.market.login.VersionInfo;
import com.lanretix.market.ui.BuContractStatusCallBack;
import com.lanretix.market.ui.BuContractStatusManager;
import com.lanretix.market.util.AuthChecker;
import com.lanretix.market.util.KLog;
import com.lanretix.market.util.KPackageManager;
import com.lanretix.market.util.KSLUtil;
import com.lanretix.market.util.LocationUtil;
import com.lanretix.market.util.PassdayUtil;
import com.lanretix.market.util.SelfPermissionChecker;

import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.TimeZone;

/**
 * Inherits result delivery (sendResult with an AuthResultCallback), server access, dialogs,
 * checkVersion and reloadMarketAuth from AuthorizeBase. It receives POST_LICENSE_AUTH completion
 * and failure through the LogicCallback methods taskEndCallback and taskCancelCallback.
 */
public class LicenseAuthorize extends AuthorizeBase implements LogicCallback {

    private final static String TAG = "LicenseAuthorize";

    /** レスポンスパラメータキー名：SmartPass会員登録ステータス */
    private static final String RESULT_PARAM_BU_STATUS = "apassStatus";

    /** レスポンスパラメータキー名：ログ収集抑制フラグ */
    private static final String RESULT_PARAM_LOG_STATUS = "lifelogStatus";

    /** レスポンスパラメータキー名：アカウント登録状態 */
    private static final String RESULT_PARAM_ACCOUNT_STATUS = "accountStatus";

    /** レスポンスパラメータキー名：auおよびUQ dataSIMフラグ */
    private static final String RESULT_PARAM_AU_FLG = "auFlg";
    /**
     * The RESULT_PARAM constants name the entries of the map passed to onAuthorizeLicenseResult.
     * The au and UQ flag keys are added only when mIsOpenAlml is set, and error replies then fill
     * them with 9 through setErrorOpenParam.
     */
    private static final String RESULT_PARAM_UQ_FLG = "uqFlg";

    /** [Premiumステータス] */
    private static final String RESULT_PARAM_PREMIUM_STATUS = "premiumStatus";

    /** seedの文字数 */
    private static final int SEED_MAX_LENGTH = 103;

    /** パラメータ */
    private EndProcessParams mEndProcParams;

    /** パッケージ名 */
    private String packageName;

    /** CP側適宜設定文字列 */
    private String seed;

    /** キャッシュ利用フラグ(リクエスト用) */
    private String cacheFlg;

    /** キャッシュ有効期間(CP側指定) */
    private long cacheTime;

    /** キャッシュ有効期間延長フラグ */
    private boolean isExtendPeriod;

    /** 設定情報 */
    private SaveData data = null;

    /** 利用データ種別：未会員判定対象 */
    private final String RS_TYPE = "1";

    /** キャッシュ有効期間延長済み */
    private final String EXTEND_FINISH = "1";

    /** 呼び出し種別 */
    private enum CallType {
        /** ライセンス認証 */
        LICENSE_AUTH,
        /** ライセンス認証キャッシュ削除 */
        CLEAR_CACHE
    }

    /** 呼び出し種別 */
    private CallType callType = CallType.LICENSE_AUTH;

    /** プレミアムをあわすかのフラグ */
    private boolean mIsUsePremium = false;

    /**
     * キャッシュを使うかのフラグ
     */
    private boolean mIsUseCache = true;

    /**
     * コンテキスト
     */
    private Context context = null;

    /**
     * ライセンス認証キャッシュ削除処理
     */
    public void clearCache(String packageName) {
        // The package name is kept in the field because processClearCache reads it from here,
        // possibly later, after the permission screen.
        this.packageName = packageName;

        // 発信タイプをキャッシュ削除に
        callType = CallType.CLEAR_CACHE;

        // 自己権限チェック
        SelfPermissionChecker checker = new SelfPermissionChecker();
        // The last argument is true when checkForeground reports false. callType, set above, is
        // what onPermissionCheckGranted uses to pick initClearChache(true) when the permission
        // flow comes back.
        if ( !checker.backgroundCheck(context, false, false, !(checkForeground())) ) {
            // 権限がない場合、Activtyに遷移
            startActivityPermissionCheck();
            return;
        }

        // クリア処理
        initClearChache(false);
    }

    /**
     * キャッシュクリア　初期処理
     * @param isPassGrantPermission 画面を通過後の場合はtrue, 通過前の場合はfalse
     */
    private void initClearChache(boolean isPassGrantPermission) {
        // The login state comes from a freshly initialized MarketAuthManager, not the one given to
        // the constructor. AuthChecker(true) decides whether the user is logged in without a
        // reload.
        final MarketAuthManager authManager = new MarketAuthManager();
        authManager.initialize(context);
        final AuthChecker onStartup = new AuthChecker(true);

        // 呼び出し元のアクティビティから来た場合はfalse
        if (isPassGrantPermission) {
            // Activity経由からの場合
            onStartup.isAuthorizedWithoutReload(context, authManager, new AuthChecker.AuthCallback() {
                // After the permission screen the login check answers through this callback, so
                // processClearCache runs when it fires rather than when isAuthorizedWithoutReload
                // returns.
                @Override
                public void onCheck(boolean hasAuth) {
                    processClearCache(hasAuth);
                }
            });
        } else {
            // 通常ケース
            // 認証遷移判定処理
            boolean hasAuth = onStartup.isAuthorizedWithoutReload(context, authManager);
            // Without the permission screen the check returns its answer directly, and the cache
            // is cleared in the same call.
            processClearCache(hasAuth);
        }
    }

    /**
     * キャッシュクリア
     * @param hasAuth ログイン状態
     */
    private void processClearCache(boolean hasAuth) {
        // Nothing is deleted when the user is not logged in. For a logged-in user, both the
        // per-app entry and the market entry for the package are removed.
        if (!hasAuth) {
            KLog.d(TAG, "ログイン処理(無通信)：未認証");
        } else {
            KLog.d(TAG, "ログイン処理(無通信)：認証済");
            // Delete failures, including OutOfMemoryError, are ignored, and the caller gets no
            // reply from this path either way.
            try {
                licenseAuthDao.deleteLicenseAuth(packageName);
                licenseAuthDao.deleteMarketLicenseAuth(packageName);
            } catch (OutOfMemoryError e) {
            } catch (IOException e) {
            }
        }
    }

    /**
     * ライセンス認証キャッシュ確認Daoオブジェクト
     */
    private LicenseAuthDao licenseAuthDao = null;

    /**
     * コンストラクタ
     * @param context コンテキスト
     * @param logicManager ロジックマネージャー
     * @param authManager MarketAuthManager
     * @param dao ライセンス認証キャッシュ確認Daoオブジェクト
     * @param cpAppManager CPアプリ管理クラス
     * @param deviceInfoWrapper デバイス情報ラッパークラス
     */
    public LicenseAuthorize(Context context,
                            LogicManager logicManager,
                            MarketAuthManager authManager,
                            LicenseAuthDao dao,
                            CpAppAccessManager cpAppManager,
                            DeviceInfoWrapper deviceInfoWrapper) {
        // The context is kept in a field as well as passed to the base. The DAO serves both the
        // per-app cache and the market cache.
        super(context, logicManager, authManager, cpAppManager, deviceInfoWrapper);
        licenseAuthDao = dao;
        this.context = context;
    }

    /**
     * ライセンス認証処理（キャッシュ利用しない）
     * @param packageName パッケージ名
     * @param cb コールバック
     * @param seed CP側適宜設定文字列
     */
    public void authorizeLicenseNoCache(String packageName, IAppAuthorizeServiceCallback cb, String seed) {
        KLog.funcIn(TAG, "authorizeLicenseNoCache", "packageName", packageName, "seed", seed);

        // No-cache variant: cacheTime becomes 0 and mIsUseCache becomes false, so
        // processAuthorizeLicense skips the per-app cache but still checks the market cache and
        // does not copy hits into the per-app cache. cacheFlg "9" is sent with the request.
        this.packageName = packageName;
        cacheTime = 0L;
        this.seed = seed;
        mIsUseCache = false;
        cacheFlg = "9";
        executeAuthorizeLicense(packageName, cb, 0, seed, false);
        KLog.funcOut(TAG, "authorizeLicenseNoCache");
    }

    /**
     * ライセンス認証処理（キャッシュ利用する）
     * @param packageName パッケージ名
     * @param cb コールバック
     * @param expTime 期限切れ時間
     * @param seed CP側適宜設定文字列
     */
    public void authorizeLicense(String packageName, IAppAuthorizeServiceCallback cb, long expTime, String seed) {
        KLog.funcIn(TAG, "authorizeLicense", "packageName", packageName, "cache", expTime, "seed", seed);
        // Cached variant: expTime becomes cacheTime, which bounds the per-app entry's age in
        // getEnableCacheData (read as seconds) and is stored with new entries. cacheFlg "1" is
        // sent with the request.
        this.packageName = packageName;
        cacheTime = expTime;
        this.seed = seed;
        mIsUseCache = true;
        cacheFlg = "1";
        executeAuthorizeLicense(packageName, cb, expTime, seed, true);
        KLog.funcOut(TAG, "authorizeLicense");
    }

    /**
     * ライセンス認証処理（Premiumステータスあり、キャッシュ利用しない）
     */
    public void authorizeLicensePremiumNoCache(String packageName, IAppAuthorizeServiceCallback cb, String seed) {
        KLog.funcIn(TAG, "authorizeLicensePremiumNoCache", "packageName", packageName, "seed", seed);

        // Same as authorizeLicenseNoCache, but mIsUsePremium is set, so replies carry
        // premiumStatus and taskEndCallback may ask for BU contract status.
        this.packageName = packageName;
        this.seed = seed;

        mIsUseCache = false;
        mIsUsePremium = true;
        cacheFlg = "9";
        executeAuthorizeLicense(packageName, cb, 0, seed, false);
        KLog.funcOut(TAG, "authorizeLicensePremiumNoCache");
    }

    /**
     * ライセンス認証処理（Premiumステータスあり、キャッシュ利用する）
     */
    public void authorizeLicensePremium(String packageName, IAppAuthorizeServiceCallback cb, long expTime, String seed) {
        KLog.funcIn(TAG, "authorizeLicensePremium", "packageName", packageName, "cache", expTime, "seed", seed);
        // Cached premium variant: premiumStatus is added to every result map, and the server reply
        // may trigger requestBuContractStatus.
        this.packageName = packageName;
        cacheTime = expTime;
        this.seed = seed;

        mIsUseCache = true;
        mIsUsePremium = true;
        cacheFlg = "1";
        executeAuthorizeLicense(packageName, cb, expTime, seed, true);
        KLog.funcOut(TAG, "authorizeLicensePremium");
    }

    /** Alml有効フラグ */
    private boolean mIsOpenAlml = false;

    /**
     * ライセンス認証処理（Alml有効、キャッシュ利用しない）
     * @param packageName パッケージ名
     * @param cb コールバック
     * @param seed CP側適宜設定文字列
     */
    public void authorizeLicenseOpen(String packageName, IAppAuthorizeServiceCallback cb, String seed) {
        KLog.funcIn(TAG, "authorizeLicenseOpen", "packageName", packageName, "seed", seed);

        // Alml-open variant: mIsOpenAlml adds the au and UQ flags to replies and cache reads, and
        // it skips the early non-member check in taskEndCallback. Because mIsUsePremium is also
        // set, a server reply that reaches the premium step always requests BU contract status.
        this.packageName = packageName;
        this.seed = seed;

        mIsUseCache = false;
        mIsUsePremium = true;
        cacheFlg = "9";
        mIsOpenAlml = true;
        executeAuthorizeLicense(packageName, cb, 0, seed, false);
        KLog.funcOut(TAG, "authorizeLicensePremiumNoCache");
    }

    /**
     * ライセンス認証処理
     * @param packageName パッケージ名
     * @param cb コールバック
     * @param expTime 期限切れ時間
     * @param seed CP側適宜設定文字列
     * @param isUseCache キャッシュ利用を行うか フラグ
     */
    private void executeAuthorizeLicense(
            String packageName,
            IAppAuthorizeServiceCallback cb,
            long expTime, String seed,
            boolean isUseCache) {
        //呼び出しタイプの設定
        callType = CallType.LICENSE_AUTH;

        // 初期化と並列起動チェック
        if ( !initinalize(cb, packageName) ) {
            // When the base initialization refuses the request, this method returns without
            // sending any reply of its own.
            return ;
        }

        // 自己権限チェック
        SelfPermissionChecker checker = new SelfPermissionChecker();
        // Same permission gate as clearCache. callType was just reset to LICENSE_AUTH, so a
        // resumed flow goes to initAuthorizeLicense(true).
        if ( !checker.backgroundCheck(context, false, false, !(checkForeground())) ) {
            // 権限がない場合、Activtyに遷移
            startActivityPermissionCheck();
            return;
        }

        // false selects the synchronous login check, because no permission screen was passed.
        initAuthorizeLicense(false);

    }

    /**
     * 権限チェック処理後のライセンス認証処理
     * @param isPassGrantPermission 画面を通過後の場合はtrue, 通過前の場合はfalse
     */
    private void initAuthorizeLicense(boolean isPassGrantPermission) {

        // AuOneId設定アプリチェック
        {
            // AuOneId設定アプリが有効でない場合
            if (!KPackageManager.isAuOneIdSettingEnabled(context)) {
                // Errors from here on go through onCallbackRequestByError. For -93 that method
                // also puts the settings intent into the result map.
                onCallbackRequestByError(-93);
                return;
            }
        }

        // SEEDチェック
        if (!isAvailableSeed(seed)) {
            // -8 is shared by the three argument checks: a bad seed, a bad package name and a
            // negative cacheTime all give the same code.
            KLog.d(TAG, "seed error.");
            onCallbackRequestByError(-8);
            return;
        }

        // パッケージ名チェック
        if (!isAvailablePackageName(packageName)) {
            KLog.d(TAG, "packagename error.");
            onCallbackRequestByError(-8);
            return;
        }

        // キャッシュ有効期間チェック
        if (0 > cacheTime) {
            // Only negative values are rejected; 0, as set by the no-cache entry points, passes.
            KLog.d(TAG, "cache error.");
            onCallbackRequestByError(-8);
            return;
        }

        // アクセス履歴の設定
        if (!(getCpAppAccessManager().addAccessData(packageName, System.currentTimeMillis()))) {
            // アクセス履歴の保存に失敗
            onCallbackRequestByError(-7);
            // The access is recorded before the clock check, so a request later refused for the
            // time setting is still in the access history.
            return;
        }

        //-------------------------------------------------------
        // 自動時刻設定確認
        //-------------------------------------------------------
        if (!(LocationUtil.isSettingAutoTime(context))) {
            // With automatic time off, a dialog is shown and -4 is returned. The cache age checks
            // below compare stored times with the device clock.
            showAutoTimeSettingError();
            onCallbackRequestByError(-4);
            return;
        }

        //-------------------------------------------------------
        // KSLファイル再生成チェック
        //-------------------------------------------------------
        KSLUtil kslutil = new KSLUtil(getContext());
        boolean bFileDelete;
        try {
            // An IOException from the regenerate check ends the request with -99.
            bFileDelete = kslutil.checkKslFileRegenerate();
        } catch (IOException e) {
            onCallbackRequestByError(-99);
            return;
        }

        // When the check returns false, CheckVersion is called and the consumer key and secret it
        // returns are written into the KSL map. A thrown AppException or a non-zero resultCode
        // ends the request with -99.
        if(!bFileDelete) {
            //check version
            VersionInfo versionInfo = null;
            try {
                KLog.debug(TAG, "CheckVersion");
                versionInfo = new CheckVersion().getResponse(context);
            } catch (AppException e) {
                onCallbackRequestByError(-99);
                return;
            }
            if (versionInfo.resultCode != 0) {
                onCallbackRequestByError(-99);
                return;
            }

            /* write ksf map data */
            try {
                // Write failures here are only printed. The request still goes on to
                // checkLicenseKslFile and the login check even if the keys were not stored.
                kslutil.writeToKsfHashMapSimple("KEY_CP_KEY", versionInfo.market_consumer_key);
                kslutil.writeToKsfHashMapSimple("KEY_CP_SECRET", versionInfo.market_consumer_secret);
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
        // Runs on both branches, before the login check.
        checkLicenseKslFile(context);

        // Same login check pattern as initClearChache: the callback form after the permission
        // screen, a direct return otherwise.
        final MarketAuthManager authManager = new MarketAuthManager();
        authManager.initialize(context);
        final AuthChecker onStartup = new AuthChecker(true);

        // 呼び出し元のアクティビティから来た場合はfalse
        if (isPassGrantPermission) {
            // Activity経由からの場合
            onStartup.isAuthorizedWithoutReload(context, authManager, new AuthChecker.AuthCallback() {
                @Override
                public void onCheck(boolean hasAuth) {
                    processAuthorizeLicense(hasAuth);
                }
            });
        } else {
            // 通常ケース
            // 認証遷移判定処理
            boolean hasAuth = onStartup.isAuthorizedWithoutReload(context, authManager);
            processAuthorizeLicense(hasAuth);
        }
    }

    /**
     * ライセンス認証処理
     * @param hasAuth ログイン状態
     */
    private void processAuthorizeLicense(boolean hasAuth) {
        // Not logged in: neither cache is read, and the request goes to the base checkVersion for
        // this package.
        if (!hasAuth) {
            KLog.d(TAG, "ログイン処理(無通信)：未認証");
            checkVersion(packageName);
            return;
        } else {
            KLog.d(TAG, "ログイン処理(無通信)：認証済");
        }

        // data作成
        data = SaveData.getInstance();
        // SaveData must be loaded before the cache helpers run, because they read their periods,
        // bu_flag and buAuthTime from this field.
        data.load(context);

        // bJP (inside Japan or not) picks between the normal and the extended market cache period,
        // and decides whether isReturnCache applies the abroad checks.
        boolean bJP = LocationUtil.isDomestic(context);

        // The per-app cache is tried first, and only for the cached entry points. On a hit the
        // stored result goes back with code 0 and no server access.
        if (mIsUseCache) {
            KLog.d(TAG, "キャッシュ確認：利用確認実施");
            // アプリキャッシュを取得
            LicenseAuthData tmpData = getEnableCacheData(packageName, seed, bJP);
            if(tmpData != null) {
                // キャッシュ有効ならば結果返却
                Map<String, Object> resultInfoMap = new HashMap<String, Object>();
                // Only the keys the request type asks for are added: premiumStatus when
                // mIsUsePremium is set, and the au and UQ flags when mIsOpenAlml is set.
                resultInfoMap.put(RESULT_PARAM_ACCOUNT_STATUS, tmpData.getAccountStatus());
                resultInfoMap.put(RESULT_PARAM_BU_STATUS, tmpData.getBuStatus());
                if (mIsUsePremium) {
                    resultInfoMap.put(RESULT_PARAM_PREMIUM_STATUS, tmpData.getPremiumStatus());
                }
                resultInfoMap.put(RESULT_PARAM_LOG_STATUS, tmpData.getLogStatus());
                if (mIsOpenAlml) {
                    resultInfoMap.put(RESULT_PARAM_AU_FLG, tmpData.getAuFlg());
                    resultInfoMap.put(RESULT_PARAM_UQ_FLG, tmpData.getUqFlg());
                }
                // getEnableCacheData has already rewritten the creation time through
                // changeJapanTime before it is sent here.
                sendSuccess(0, tmpData.getLicenseAuthInfo(), tmpData.getCreateTime(), resultInfoMap);
                KLog.d(TAG, "キャッシュ確認：確認結果⇒有効キャッシュあり");
                return;
            }
        }
        // marketcachefileを取得
        LicenseAuthData data = getEnableMarketCacheData(packageName, seed, bJP);
        if(data != null) {
            // キャッシュ有効ならば結果返却
            Map<String, Object> resultInfoMap = new HashMap<String, Object>();
            // Values come from the entry's market fields. getEnableMarketCacheData may also have
            // copied them into its per-app fields and stored it.
            resultInfoMap.put(RESULT_PARAM_ACCOUNT_STATUS, data.getMarketAccountStatus());
            resultInfoMap.put(RESULT_PARAM_BU_STATUS, data.getMarketBuStatus());
            if (mIsUsePremium) {
                resultInfoMap.put(RESULT_PARAM_PREMIUM_STATUS, data.getMarketPremiumStatus());
            }
            resultInfoMap.put(RESULT_PARAM_LOG_STATUS, data.getMarketLogStatus());
            if (mIsOpenAlml) {
                resultInfoMap.put(RESULT_PARAM_AU_FLG, data.getMarketAuFlg());
                resultInfoMap.put(RESULT_PARAM_UQ_FLG, data.getMarketUqFlg());
            }
            sendSuccess(0, data.getMarketLicenseAuthInfo(), data.getMarketCreateTime(), resultInfoMap);
            KLog.d(TAG, "キャッシュ確認：確認結果⇒有効キャッシュ(Market)あり");
            return;
        }

        // 有効なキャッシュが存在しない場合はバージョンチェック処理から起動する
        checkVersion(packageName);

    }

    /**
     *
     * アプリキャッシュ情報設定を有効と判定し
     * ライセンス認証成功としてライセンス情報を返却する
     *
     * @param packageName
     * @param seed
     * @param bJP
     */
    private LicenseAuthData getEnableCacheData(String packageName, String seed, boolean bJP) {
        // Returns the per-app entry only if it exists, its creation time parses, it is within both
        // the settings period and the caller's period, and its seed matches. Each failed check
        // after the read also deletes the entry.
        Date cacheEndTime = null;

        // キャッシュ情報設定を取得
        LicenseAuthData data = null;
        try {
            // A missing entry or a read failure, including OutOfMemoryError, counts as no hit, not
            // as an error.
            data = licenseAuthDao.selectLicenseAuth(packageName, mIsOpenAlml);
            if(data == null) {
                return null;
            }
        } catch (OutOfMemoryError e) {
            return null;
        } catch (IOException e) {
            return null;
        }

        Date nowDate = new Date();
        // cacheEndTime holds the entry's parsed creation time; an unparsable string gives no hit.
        cacheEndTime = LocationUtil.changeJSTStringToDate(data.getCreateTime());
        if(cacheEndTime == null) {
            return null;
        }

        Long cpCacheValidTimePeriod = Long.valueOf(-1); // CP側指示キャッシュ有効期間
        Long cacheValidTimePeriod = Long.valueOf(-1); // キャッシュ有効期間
        // deltaTime is the entry's age in milliseconds. If the device clock is behind the creation
        // time the age is negative and passes both age checks.
        Long deltaTime = nowDate.getTime() - cacheEndTime.getTime();

        // キャッシュ情報設定の有効期間(CPアプリ側指定)取得
        try{
            // The settings period is in hours: "24" becomes 24 × 3,600,000 = 86,400,000 ms. A null
            // or non-numeric value makes Long.parseLong throw NumberFormatException, which gives
            // no hit without deleting the entry.
            cacheValidTimePeriod = Long.parseLong(this.data.cpLicenseauthCachePeriod);
            cacheValidTimePeriod *= 1000L * 60L * 60L;
        } catch ( NumberFormatException ex ){
            return null;
        }

        // キャッシュ情報設定の有効期間(CPアプリ側指定)判定
        if(deltaTime > cacheValidTimePeriod) {
            // キャッシュ情報設定の有効期間が過ぎている場合
            // キャッシュファイルを削除
            KLog.d(TAG, "cacheTime over.");
            // An age exactly equal to the period still counts as valid, because only a larger age
            // deletes the entry.
            try {
                licenseAuthDao.deleteLicenseAuth(packageName);
            } catch (OutOfMemoryError e) {
            } catch (IOException e) {
            }
            return null;
        }

        // キャッシュ情報設定の有効期間(CP側指定)取得
        cpCacheValidTimePeriod = data.getCacheTime() * 1000L;

        // キャッシュ情報設定の有効期間(CP側指定)判定
        if(deltaTime > cpCacheValidTimePeriod) {
            // キャッシュ情報設定の有効期間が過ぎている場合
            // キャッシュファイルを削除
            KLog.d(TAG, "cacheTime over.");
            // The caller's period is in seconds: a cacheTime of 3600 allows 3,600,000 ms, so an
            // entry two hours old is deleted here even when the settings period is 24 hours.
            try {
                licenseAuthDao.deleteLicenseAuth(packageName);
            } catch (OutOfMemoryError e) {
            } catch (IOException e) {
            }
            return null;
        }

        // キャッシュ情報設定のseed設定判定
        if (!seed.equals(data.getSeed())) {
            // seed不一致の場合もキャッシュファイルを削除
            KLog.d(TAG, "cacheTime over.");
            // A different seed also deletes the entry, so a per-app hit always matches the current
            // request's seed. isAvailableSeed has already ruled out a null seed.
            try {
                licenseAuthDao.deleteLicenseAuth(packageName);
            } catch (OutOfMemoryError e) {
            } catch (IOException e) {
            }
            return null;
        }

        // The returned entry's creation time is rewritten from the parsed Date through
        // changeJapanTime before the caller sends it.
        data.setCreateTime(LocationUtil.changeJapanTime(cacheEndTime));

        return data;
    }

    /**
     * POST_LICENSE_AUTH認証処理
     * @param packageName パッケージ名
     * @param seed CP側適宜設定文字列
     */
    private void postLicenseAuth(String packageName, String seed) {

        // [ADM]保護データロード
        ProtectedDataManager protectedDataManager = ProtectedDataManager.getInstance();
        // A failed load is ignored; the AuOneId check below then decides whether market auth must
        // be redone.
        try {
            protectedDataManager.loadProtectedData(getContext());
        } catch (CriticalException e) {
            // 読み込み失敗時も続行
        }

        // Without an AuOneId or market auth, the request goes to reloadMarketAuth and this method
        // stops.
        if (protectedDataManager.getAuOneId() == null
                || !getMarketAuthManager().hasMarketAuth()) {
            // マーケット認証未完了の場合、再マーケット認証を行う
            reloadMarketAuth(getPackageName());
            return;
        }
        // デバイス情ラッパーの読み込み
        try {
            // Device info must load before the request is built; a CriticalException ends the
            // request with -99.
            DeviceInfoWrapper.getInstance(getContext()).loadDeviceInfo();
        } catch (CriticalException e) {
            onCallbackRequestByError(-99);
            return;
        }

        // リクエストパラメータの作成
        TelegramPostLicenseAuth.LogicPrameterForPostLicenseAuth logicParam  =
                new TelegramPostLicenseAuth.LogicPrameterForPostLicenseAuth();
        // Every request value comes from fields set by the entry point. cacheTime goes as its
        // decimal string, so 3600 becomes "3600".
        logicParam.isSilentMode = true;
        logicParam.setPackageName(packageName);
        logicParam.setSeed(seed);
        logicParam.setCacheFlg(cacheFlg);
        logicParam.setCacheTime(Long.toString(cacheTime));
        logicParam.setIsOpenAlml(mIsOpenAlml);

        // POST_LICENSE_AUTH処理
        startServerAccess(LogicType.POST_LICENSE_AUTH, this, logicParam);
    }

    @Override
    public void taskEndCallback(LogicType type, LogicParameter param) throws AppException {
        // Only POST_LICENSE_AUTH completions are handled; other task types are only logged.
        KLog.funcIn(TAG, "taskEndCallback", "type", type);
        if (LogicType.POST_LICENSE_AUTH == type) {
            // 終了処理用パラメータの設定
            mEndProcParams = new EndProcessParams();
            mEndProcParams.packageName = (String)param.get("KEY_PACKAGE_NAME");
            mEndProcParams.seed = (String)param.get("KEY_SEED");
            mEndProcParams.createTime = (String)param.get("KEY_CREATE_TIME");
            mEndProcParams.accountStatus = (Integer)param.get("KEY_ACCOUNT_STATUS");
            mEndProcParams.buStatus = (Integer)param.get("KEY_BU_STATUS");
            // premiumStatus starts at 2 and becomes 1 only in buContractStatusCallback, when
            // DataManager reports the premium flag.
            mEndProcParams.premiumStatus = 2;
            mEndProcParams.logStatus = (Integer)param.get("KEY_LOG_STATUS");
            // The au and UQ flags are read only for alml-open requests. Otherwise they keep their
            // default 9, which isValidStatus skips when mIsOpenAlml is false.
            if(mIsOpenAlml){
                mEndProcParams.auFlg = (Integer)param.get("KEY_AU_FLG");
                mEndProcParams.uqFlg = (Integer)param.get("KEY_UQ_FLG");
            }
            mEndProcParams.rsType = (String)param.get("KEY_RS_TYPE");
            mEndProcParams.passdayStart = (String)param.get("KEY_PASSDAY_START");
            mEndProcParams.passdayEnd = (String)param.get("KEY_PASSDAY_END");
            mEndProcParams.specifiedId = (String)param.get("KEY_SPECIFIED_ID_FLG");
            mEndProcParams.passdayFlg = (String)param.get("KEY_PASSDAY_FLG");
            mEndProcParams.apassStatusOrg = (String)param.get("KEY_APASS_STATUS_ORG");
            mEndProcParams.licenseResult = (Integer)param.get("KEY_SPECIFIED_ID_RESULT");

            // 未会員かつ、パスデイ外利用不可
            // almlオープニング時はここでの未会員判定を行わない
            if (!mIsOpenAlml) {
                // Non-member check: buStatus 2, rsType "1", outside the pass day and specifiedId
                // "9", the same test as isNoMember. Such a caller sees the sign-up dialog and gets
                // code 0 with the reply's KEY_SEED value as license info, and nothing is cached.
                if ((2 == mEndProcParams.buStatus)
                        && (RS_TYPE.equals(mEndProcParams.rsType))) {
                    if ((!PassdayUtil.isPassday(mEndProcParams.passdayStart, mEndProcParams.passdayEnd, context))
                            && (ALML_SPECIFIED_ID_FLG_INVALID.equals(mEndProcParams.specifiedId))) {

                        // No au or UQ flags are added here, because this branch runs only when
                        // mIsOpenAlml is false.
                        Map<String, Object> resultInfoMap = new HashMap<String, Object>();
                        resultInfoMap.put(RESULT_PARAM_ACCOUNT_STATUS, mEndProcParams.accountStatus);
                        resultInfoMap.put(RESULT_PARAM_BU_STATUS, mEndProcParams.buStatus);
                        if (mIsUsePremium) {
                            resultInfoMap.put(RESULT_PARAM_PREMIUM_STATUS, mEndProcParams.premiumStatus);
                        }
                        resultInfoMap.put(RESULT_PARAM_LOG_STATUS, mEndProcParams.logStatus);

                        // 会員登録誘導ダイアログ表示
                        showAuSmartPassRequired();

                        sendSuccess(0, mEndProcParams.seed, mEndProcParams.createTime, resultInfoMap);
                        return;
                    }
                }
            }

            // 終了処理用パラメータの設定
            mEndProcParams.licenseAuthData = new LicenseAuthData();			///< 新規にLicenseAuthDataを生成

            // This entry is what judgeSaveMarketCache stores in the per-app cache, and sendResult
            // reads the license info and creation time from it.
            mEndProcParams.licenseAuthData.setPackageName(mEndProcParams.packageName);		///< パッケージ名
            mEndProcParams.licenseAuthData.setCacheTime(cacheTime);						///< キャッシュ有効期間
            mEndProcParams.licenseAuthData.setLicenseAuthInfo(mEndProcParams.seed);			///< ライセンス認証の実行結果
            // Elapsed time is seconds since boot: an uptime of 5,400,000 ms is stored as 5400.
            mEndProcParams.licenseAuthData.setElapsedTime(SystemClock.elapsedRealtime()/1000);	///< 時間
            mEndProcParams.licenseAuthData.setCreateTime(mEndProcParams.createTime);			///< 作成日時
            mEndProcParams.licenseAuthData.setAccountStatus(mEndProcParams.accountStatus);		///< アカウント登録状態
            mEndProcParams.licenseAuthData.setBuStatus(mEndProcParams.buStatus);				///< SmartPass会員登録ステータス
            mEndProcParams.licenseAuthData.setPremiumStatus(mEndProcParams.premiumStatus);		///< [Premiumステータス]
            mEndProcParams.licenseAuthData.setLogStatus(mEndProcParams.logStatus);				///< ログ収集抑制フラグ
            // The request's seed, not the reply's KEY_SEED value, is stored as the entry seed,
            // because getEnableCacheData compares it with the next request's seed.
            mEndProcParams.licenseAuthData.setSeed(seed);			///< seed
            if (mIsOpenAlml) {
                mEndProcParams.licenseAuthData.setAuFlg(mEndProcParams.auFlg);				///< auフラグ
                mEndProcParams.licenseAuthData.setUqFlg(mEndProcParams.uqFlg);				///< UQフラグ
            }

            // With premium, apassStatusOrg "1" or an alml-open request leaves saving and replying
            // to buContractStatusCallback. Otherwise the cache is saved and the result sent right
            // away.
            if (mIsUsePremium) {
                // PremiumStatusを含めるならBU契約状態を取得後にpremiumStatusを反映させる

                // 会員ステータス(元値)を見て判断。
                if (String.valueOf(1).equals(mEndProcParams.apassStatusOrg)) {
                    requestBuContractStatus();
                } else {
                    // [alml]オープニング処理。
                    if (mIsOpenAlml) {
                        // オープニング時はPremiumステータス必要。
                        requestBuContractStatus();
                    } else {
                        // alml未使用時はPremiumStatusはとらない。
                        judgeSaveMarketCache();
                        // Saving comes before sending, so the cache and settings writes are done
                        // by the time the reply goes out.
                        sendResult();
                    }
                }
            } else {
                // PremiumStatusを含めないのであれば、ここでリザルトを返却できる

                judgeSaveMarketCache();
                // The non-premium path never asks for BU status, so premiumStatus stays 2 in the
                // stored entry.
                sendResult();
            }
        }
        KLog.funcOut(TAG, "taskEndCallback");
    }

    /** 利用許可判定処理用情報保存クラス */
    private class EndProcessParams {
        /** パッケージ名 */
        String packageName;

        /** seed */
        String seed;

        /** 作成日時 */
        String createTime;

        /** アカウント登録状態 */
        Integer accountStatus;

        /** SmartPass会員登録ステータス */
        Integer buStatus;

        /** [Premiumステータス] */
        Integer premiumStatus;

        /** auフラグ */
        Integer auFlg = 9;

        /** UQフラグ */
        Integer uqFlg = 9;

        /** ログ収集抑制フラグ */
        Integer logStatus;

        /** 保存用ライセンス認証データ */
        LicenseAuthData licenseAuthData;

        //	以下の項目はキャッシュ保存ファイルには保存しない
        /** 利用データ */
        String rsType;

        /** SmartPass会員登録有効期限（開始） */
        String passdayStart;

        /** SmartPass会員登録有効期限（終了） */
        String passdayEnd;

        /** ID指定 */
        String specifiedId;

        /** パスデイフラグ */
        String passdayFlg;

        /** 会員ステータス(元値) */
        String apassStatusOrg;

        /** [ライセンス認証結果] */
        Integer licenseResult;

    }

    /** 有効会員登録簿状態の判断 */
    public static final String ALML_SPECIFIED_ID_FLG_VALID = "1";
    /** 無効会員登録簿状態の判断 */
    public static final String ALML_SPECIFIED_ID_FLG_INVALID = "9";

    /** [AuSmartPass会員登録有効期限内フラグ]有効期限内フラグ */
    public static final String ALML_PASSDAY_FLG_VALID = "1";
    /** [AuSmartPass会員登録有効期限内フラグ]無効期限内フラグ */
    public static final String ALML_PASSDAY_FLG_INVALID = "0";


    /**
     *
     * アプリキャッシュ保存の判断
     *
     */
    private void judgeSaveMarketCache() {
        // Writes to the per-app cache through licenseAuthDao.insert, only for cached requests
        // whose statuses are all in range. Valid statuses also record buAuthTime, the pass-day
        // range and apassStatusOrg.
        KLog.funcIn(TAG, "judgeSaveMarketCache");

        // Guard for a call made before any server reply has set mEndProcParams; it reports -99.
        if (mEndProcParams == null)
        {
            onCallbackRequestByError(-99);
            return;
        }

        // ステータスが正常値の場合のみキャッシュへ保存
        boolean bValid = isValidStatus(mEndProcParams.accountStatus,
                mEndProcParams.buStatus, mEndProcParams.logStatus, mEndProcParams.auFlg, mEndProcParams.uqFlg);
        // Example: accountStatus 1, buStatus 2 and logStatus 0 pass. A buStatus of 3 or -1 blocks
        // both the cache insert and the settings writes below.
        if (mIsUseCache && bValid) {
            // 引数のキャッシュを利用する場合にアプリキャッシュを保存
            try {
                // Insert failures are ignored, and the caller still sends the reply.
                licenseAuthDao.insert(mEndProcParams.licenseAuthData, mIsOpenAlml);
            } catch (OutOfMemoryError e) {
            } catch (NullPointerException e) {
            } catch (IOException e) {
            }
        }

        if (bValid) {
            Date nowDate = new Date();
            // data is null when processAuthorizeLicense did not reach its cache part, so the
            // singleton is taken here without calling load.
            if (data == null) {
                data = SaveData.getInstance();
            }
            // buAuthTime is the time that isSmartpassAuthPeriod later counts the member period
            // from.
            String strBUAuth = LocationUtil.changeJapanTime(nowDate);
            KLog.d(TAG, "会員認証確認処理日時保存　buAuthTime : " + strBUAuth);
            data.buAuthTime = strBUAuth;
            data.saveBuAuthTime(context);

            KSLUtil kslUtil = new KSLUtil(context);
            try {
            	KLog.d(TAG, "直近スマパスDAY保存　passdayStart　 : " + mEndProcParams.passdayStart);
            	KLog.d(TAG, "直近スマパスDAY保存　passdayEnd　 : " + mEndProcParams.passdayEnd);
            	// The pass-day start and end go into the KSL map; any failure is only logged.
            	kslUtil.writeToKsfHashMapSimple("KEY_PASSDAY_START", mEndProcParams.passdayStart);

                kslUtil.writeToKsfHashMapSimple("KEY_PASSDAY_END", mEndProcParams.passdayEnd);

            } catch (OutOfMemoryError e) {
                KLog.d(TAG, e.toString());
            } catch (InsufficientStorageException e) {
                //KSLUtilException
                KLog.d(TAG, e.toString());
            } catch (NullPointerException e) {
                KLog.d(TAG, e.toString());
            } catch (IOException e) {
                //ファイルが見つからない場合。
                KLog.d(TAG, e.toString());
            }

            // apassStatusOrg is saved unless it equals "0". A null value is saved too, since
            // "0".equals(null) is false.
            if (!String.valueOf(0).equals(mEndProcParams.apassStatusOrg)) {
                data.apassStatusOrg = mEndProcParams.apassStatusOrg;
                data.saveApassStatusOrg(context);
            }
        }

        KLog.funcOut(TAG, "judgeSaveMarketCache");
    }

    /**
     *
     * ライセンス認証処理結果を返却する
     *
     */
    private void sendResult()
    {
        KLog.funcIn(TAG, "sendResult");

        // Built from mEndProcParams and its licenseAuthData, so it must run after taskEndCallback
        // has filled both.
        Map<String, Object> resultInfoMap = new HashMap<String, Object>();

        resultInfoMap.put(RESULT_PARAM_ACCOUNT_STATUS, mEndProcParams.accountStatus);
        resultInfoMap.put(RESULT_PARAM_BU_STATUS, mEndProcParams.buStatus);
        if (mIsUsePremium) {
            resultInfoMap.put(RESULT_PARAM_PREMIUM_STATUS, mEndProcParams.premiumStatus);
        }
        resultInfoMap.put(RESULT_PARAM_LOG_STATUS, mEndProcParams.logStatus);
        if (mIsOpenAlml) {
            resultInfoMap.put(RESULT_PARAM_AU_FLG, mEndProcParams.auFlg);
            resultInfoMap.put(RESULT_PARAM_UQ_FLG, mEndProcParams.uqFlg);
        }

        // ID指定の結果がある場合はその結果コードで返却
        if (mEndProcParams.licenseResult != null) {
            // licenseResult comes from KEY_SPECIFIED_ID_RESULT. When present it replaces 0 as the
            // result code, with the same license info, time and map.
            sendSpecifiedIdResult(mEndProcParams.licenseResult, mEndProcParams.licenseAuthData.getLicenseAuthInfo(), mEndProcParams.licenseAuthData.getCreateTime(), resultInfoMap);
        } else {
            sendSuccess(0, mEndProcParams.licenseAuthData.getLicenseAuthInfo(), mEndProcParams.licenseAuthData.getCreateTime(), resultInfoMap);
        }

        KLog.funcOut(TAG, "sendResult");
    }

    /**
     * BU契約状態の取得要求
     */
    private void requestBuContractStatus() {
        // The answer arrives later in buContractStatusCallback, which finishes the request.
        KLog.funcIn(TAG, "requestBuContractStatus");
        BuContractStatusManager manager = new BuContractStatusManager(getLogicManager());
        manager.setCallBackListener(buContractStatusCallBack);
        manager.requestContractStatus(true);
        KLog.funcOut(TAG, "requestBuContractStatus");
    }

    /** BU契約状態取得終了後実行コールバック */
    BuContractStatusCallBack buContractStatusCallBack = new BuContractStatusCallBack() {

        @Override
        public void buContractStatusCallback(LogicParameter result) {

            KLog.funcIn(TAG, "buContractStatusCallback");
            // A continuable telegram exception gives -1. Otherwise the task result code decides:
            // 533 gives -4, 599 gives -3, 0 continues, and any other code gives -2.
            Boolean isExeptionResult = (Boolean) result.get("KEY_TELEGRAM_CONTINUABLE_EXCEPTION");
            if (isExeptionResult != null && isExeptionResult) {
                onErrorGetBuStatusForPremium(-1);
                return;
            }

            // 結果を解析
            int taskResultSts = result.getResultCode();			// タスク結果コード

            switch (taskResultSts) {

                case 533:
                    onErrorGetBuStatusForPremium(-4);
                    break;

                case 599:
                    onErrorGetBuStatusForPremium(-3);
                    break;

                // 成功
                case 0: {
                    // Premiumステータス測定
                    boolean premiumFlag = DataManager.getInstance().getPremiumFlag();
                    // premiumStatus changes only here, from 2 to 1, and the cache entry is updated
                    // too, so judgeSaveMarketCache stores the new value.
                    if (premiumFlag) {
                        mEndProcParams.premiumStatus = 1;
                        LicenseAuthData licenseAuthData = mEndProcParams.licenseAuthData;
                        licenseAuthData.setPremiumStatus(mEndProcParams.premiumStatus);
                    }

                    // [alml]オープニング時に未会員の場合は結果をそのまま返却
                    if (mIsOpenAlml && isNoMember()) {
                        // Alml-open non-members get their reply with no cache or settings write,
                        // using the reply's seed and creation time, like the early non-member
                        // branch in taskEndCallback.
                        Map<String, Object> resultInfoMap = new HashMap<String, Object>();
                        resultInfoMap.put(RESULT_PARAM_ACCOUNT_STATUS, mEndProcParams.accountStatus);
                        resultInfoMap.put(RESULT_PARAM_BU_STATUS, mEndProcParams.buStatus);
                        if (mIsUsePremium) {
                            resultInfoMap.put(RESULT_PARAM_PREMIUM_STATUS, mEndProcParams.premiumStatus);
                        }
                        resultInfoMap.put(RESULT_PARAM_LOG_STATUS, mEndProcParams.logStatus);
                        resultInfoMap.put(RESULT_PARAM_AU_FLG, mEndProcParams.auFlg);
                        resultInfoMap.put(RESULT_PARAM_UQ_FLG, mEndProcParams.uqFlg);
                        sendSuccess(0, mEndProcParams.seed, mEndProcParams.createTime, resultInfoMap);
                        return;

                    } else {
                        // Every other success saves and replies the same way as the direct path in
                        // taskEndCallback.
                        judgeSaveMarketCache();
                        sendResult();
                    }
                }
                    break;

                default:
                    onErrorGetBuStatusForPremium(-2);
                    break;
            }

            KLog.funcOut(TAG, "buContractStatusCallback");
        }
    };

    /**
     * Premium問い合わせ時のエラーの場合
     */
    protected void onErrorGetBuStatusForPremium(final int errorCode) {
        // Error reply for the BU contract step: each status is -1, alml requests get flags of 9,
        // and errorCode is the result code, with null license info and time.
        sendResult(new AuthResultCallback() {
            @Override
            public void onSendResult(IAppAuthorizeServiceCallback cb) throws RemoteException {

                Map<String, Object> resultInfoMap = new HashMap<String, Object>();
                resultInfoMap.put(RESULT_PARAM_ACCOUNT_STATUS, -1);
                resultInfoMap.put(RESULT_PARAM_BU_STATUS, -1);
                if (mIsUsePremium) {
                    resultInfoMap.put(RESULT_PARAM_PREMIUM_STATUS, -1);
                }
                resultInfoMap.put(RESULT_PARAM_LOG_STATUS, -1);
                setErrorOpenParam(resultInfoMap);
                if (errorCode == -93)
                {
                    // パラメータへ設定項目画面へのIntentを設定
                    resultInfoMap.put("intent", KPackageManager.createAstSettingIntent());
                }
                cb.onAuthorizeLicenseResult(errorCode, null, null, resultInfoMap);
            }
        });
    }

    @Override
    public void taskCancelCallback(LogicType type, LogicParameter result) {
        KLog.funcIn(TAG, "taskCancelCallback", "type", type);
        // 処理結果の解析
        Boolean isExeptionResult = (Boolean)result.get("KEY_TELEGRAM_CONTINUABLE_EXCEPTION");
        // As in buContractStatusCallback, a continuable exception is checked before the result
        // code and gives -1.
        if(isExeptionResult != null && isExeptionResult) {
            onCallbackRequestByError(-1);
            return;
        }
        int taskResultCode = result.getResultCode();			// タスク結果コード

        // 599 and 534 are handled for any task type. The remaining codes are handled only for
        // POST_LICENSE_AUTH, after the retry queue is cleared.
        if (599 == taskResultCode) {
            onCallbackRequestByError(-3);
        } else if (534 == taskResultCode) {
            // キャプチャ取得エラー
            showActivityAuthError(packageName, ActivityAuthorizeError.REQUEST_TYPE.REQUEST_CAPTCHA_ERROR, null);
        } else if (LogicType.POST_LICENSE_AUTH == type) {
            // 指定サービスアクセスのエラー
            getLogicManager().removeAllRetryQueue();

            // 533 or 567 restart market auth for the package, 535 shows the license error, 550 the
            // service-end message and 589 the lock error. Other codes give -2. For other task
            // types, codes other than 599 and 534 get no reply from here.
            if ((533 == taskResultCode) || (567 == taskResultCode))
            {
                // 再マーケット認証を行う
                reloadMarketAuth(packageName);
            } else if (535 == taskResultCode) {
                onCallbackRequestByLicenseError();
            } else if (550 == taskResultCode) {
                onCallbackRequestByServiceEnd();
            } else if (589 == taskResultCode){
                showDeisyLockError(getPackageName());
            } else {
                onCallbackRequestByError(-2);
            }
        }
        KLog.funcOut(TAG, "taskCancelCallback");
    }

    /**
     * 2:未会員判定
     */
    public boolean isNoMember() {
        // Same four conditions as the non-member check in taskEndCallback. mEndProcParams must be
        // set and buStatus must be non-null, since it is unboxed.
        if((2 == mEndProcParams.buStatus)
                && (RS_TYPE.equals(mEndProcParams.rsType))
                && (!PassdayUtil.isPassday(mEndProcParams.passdayStart, mEndProcParams.passdayEnd, context))
                && (ALML_SPECIFIED_ID_FLG_INVALID.equals(mEndProcParams.specifiedId))) {
            return true;
        }
        return false;
    }

    /** seedの判定　半角英数字記号以外エラー */
    private boolean isAvailableSeed(String seed) {
        // 引数チェック
        if (seed == null || seed.length() == 0 || seed.length() > SEED_MAX_LENGTH) {
            // Rejects null, empty, or longer than SEED_MAX_LENGTH (103): 103 characters pass, 104
            // fail.
            return false;
        }

        for (int idx = 0; idx < seed.length(); idx++) {
            char cData = seed.charAt(idx);			// 一文字取得

            // Each char must lie between ' ' (0x20) and '~' (0x7E), that is printable ASCII: "ab-1
            // x" passes, while a tab or any non-ASCII char fails.
            if ((' ' <= cData && cData <= '~') == false) { // コードの範囲チェック
                return false;
            }
        }

        return true;	// 成功
    }

    /**
     * 認証成功時の処理
     */
    @Override
    protected void onAuthorizeSuccess() {
        // ライセンス認証処理へ遷移
        postLicenseAuth(packageName, seed);
    }

    /**
     * エラー時の処理
     */
    @Override
    protected void onCallbackRequestByError(final int errorCode) {
        // The reply is built inside the callback handed to the base sendResult. -3 also shows the
        // maintenance dialog, and -93 adds the settings intent under "intent".
        sendResult(new AuthResultCallback() {
            @Override
            public void onSendResult(IAppAuthorizeServiceCallback cb) throws RemoteException {
                if (errorCode == -3) { // メンテチェック
                    showMaintenanceDialog();
                }
                Map<String, Object> resultInfoMap = new HashMap<String, Object>();
                // Error replies carry -1 for every status, and null license info and time.
                resultInfoMap.put(RESULT_PARAM_ACCOUNT_STATUS, -1);
                resultInfoMap.put(RESULT_PARAM_BU_STATUS, -1);
                if (mIsUsePremium) {
                    resultInfoMap.put(RESULT_PARAM_PREMIUM_STATUS, -1);
                }
                resultInfoMap.put(RESULT_PARAM_LOG_STATUS, -1);
                setErrorOpenParam(resultInfoMap);

                if (errorCode == -93)
                {
                    // パラメータへ設定項目画面へのIntentを設定
                    resultInfoMap.put("intent", KPackageManager.createAstSettingIntent());
                }
                cb.onAuthorizeLicenseResult(errorCode, null, null, resultInfoMap);
            }
        });
    }

    /**
     * ライセンス登録エラーダイアログ表示＆結果コール
     */
    protected void onCallbackRequestByLicenseError() {
        // Shows the license error and replies -4, the same code used when automatic time is off.
        sendResult(new AuthResultCallback() {
            @Override
            public void onSendResult(IAppAuthorizeServiceCallback cb) throws RemoteException {
                showLicenseError();
                Map<String, Object> resultInfoMap = new HashMap<String, Object>();
                resultInfoMap.put(RESULT_PARAM_ACCOUNT_STATUS, -1);
                resultInfoMap.put(RESULT_PARAM_BU_STATUS, -1);
                if (mIsUsePremium) {
                    resultInfoMap.put(RESULT_PARAM_PREMIUM_STATUS, -1);
                }
                resultInfoMap.put(RESULT_PARAM_LOG_STATUS, -1);
                setErrorOpenParam(resultInfoMap);
                cb.onAuthorizeLicenseResult(-4, null, null, resultInfoMap);
            }
        });
    }

    /**
     * サービス終了チェック
     */
    protected void onCallbackRequestByServiceEnd() {
        // Service-end replies also use -4, so the caller cannot tell them apart from a license
        // error by code alone.
        sendResult(new AuthResultCallback() {
            @Override
            public void onSendResult(IAppAuthorizeServiceCallback cb) throws RemoteException {
                // サービス終了メッセージ
                showServiceEnd();
                Map<String, Object> resultInfoMap = new HashMap<String, Object>();
                resultInfoMap.put(RESULT_PARAM_ACCOUNT_STATUS, -1);
                resultInfoMap.put(RESULT_PARAM_BU_STATUS, -1);
                if (mIsUsePremium) {
                    resultInfoMap.put(RESULT_PARAM_PREMIUM_STATUS, -1);
                }
                resultInfoMap.put(RESULT_PARAM_LOG_STATUS, -1);
                setErrorOpenParam(resultInfoMap);
                cb.onAuthorizeLicenseResult(-4, null, null, resultInfoMap);
            }
        });
    }

    /**
     * 成功時のコール
     */
    private void sendSuccess(final int resultCode, final String licenseAuthFile,
                             final String createTime, final Map<String, Object> resultInfoMap) {
        // The license info, creation time and map are passed to onAuthorizeLicenseResult
        // unchanged.
        sendResult(new AuthResultCallback() {
            @Override
            public void onSendResult(IAppAuthorizeServiceCallback cb) throws RemoteException {
                if (resultCode == -3) { // メンテチェック
                    showMaintenanceDialog();
                }
                cb.onAuthorizeLicenseResult(resultCode, licenseAuthFile, createTime, resultInfoMap);
            }
        });
    }
    /**
     * オプトパラメータをセットする。
     * @param resultInfoMap
     */
    private void setErrorOpenParam(Map<String, Object> resultInfoMap) {
        // Only alml-open requests get the au and UQ keys, set to 9, the same value
        // EndProcessParams starts them with.
        if (!mIsOpenAlml) {
            return;
        }
        resultInfoMap.put(RESULT_PARAM_AU_FLG, 9);
        resultInfoMap.put(RESULT_PARAM_UQ_FLG, 9);
    }

    /**
     * alml specificIDの結果を返す
     * @param licenseResult
     * @param licenseAuthFile
     * @param createTime
     * @param resultInfoMap
     */
    private void sendSpecifiedIdResult(final int licenseResult, final String licenseAuthFile,
                                        final String createTime, final Map<String, Object> resultInfoMap) {
        sendResult(new AuthResultCallback() {
            @Override
            public void onSendResult(IAppAuthorizeServiceCallback cb) throws RemoteException {
                // The server's specified-ID code is the result code, alongside the usual license
                // info, time and map.
                cb.onAuthorizeLicenseResult(licenseResult, licenseAuthFile, createTime, resultInfoMap);
            }
        });
    }

    /**
     * 権限が取れたらの処理。
     */
    @Override
    protected void executeFunction() {
        // ライセンス認証処理
        postLicenseAuth(packageName, seed);
    }
    /**
     * マーケットキャッシュ情報設定を取得しチェックする
     * @param packageName
     * @param seed
     * @param bJP
     */
    private LicenseAuthData getEnableMarketCacheData(String packageName, String seed, boolean bJP) {
        // Returns the market entry when it can still be used and deletes it otherwise. Within the
        // period it needs a matching seed, plus either a BU member (bu_flag "1") that passes
        // isReturnCache or a current pass day. Past the period, only a BU member that passes
        // isReturnCache keeps it.
        Date cacheEndTime = null;

        // キャッシュ情報設定を取得
        LicenseAuthData data;
        try {
            // A missing entry or a read failure gives no hit and deletes nothing.
            data = licenseAuthDao.selectMarketLicenseAuth(packageName, mIsOpenAlml);
            if(data == null) {
                // キャッシュファイルが無い場合
                return null;
            }
        } catch (OutOfMemoryError e) {
            // キャッシュファイルの取得に失敗
            return null;
        } catch (IOException e) {
            // キャッシュファイルの取得に失敗
            return null;
        }

        Date nowDate = new Date();
        cacheEndTime = LocationUtil.changeJSTStringToDate(data.getMarketCreateTime());
        if(cacheEndTime == null)
        {
            return null;
        }
        Long cacheValidTimePeriod = Long.valueOf(-1); // キャッシュ有効期間
        // deltaTime is the entry's age in milliseconds, measured from its market creation time.
        Long deltaTime = nowDate.getTime() - cacheEndTime.getTime();

        // 国外かつ延長済みの場合は延長期間を使用
        String strTime = (!bJP && EXTEND_FINISH.equals(data.getCacheExtendPeriodFlg()))
                ? this.data.licenseauthCacheExtendPeriod
                : this.data.licenseauthCachePeriod;


        // マーケットキャッシュ有効期間取得
        try{
            // Abroad with the extend flag "1" the extended period is used, otherwise the normal
            // one. Hours become ms: "48" gives 172,800,000. A null or non-numeric value gives no
            // hit.
            cacheValidTimePeriod = Long.parseLong(strTime);
            cacheValidTimePeriod *= 1000L * 60L * 60L;
        } catch ( NumberFormatException ex ){
            return null;
        }

        // マーケットキャッシュ有効期間判定
        if(deltaTime <= cacheValidTimePeriod) {
            // Within the period, a seed mismatch deletes the entry.
            if (!seed.equals(data.getMarketSeed())) {
                KLog.d(TAG, "getEnableMarketCacheData seed不一致");
                deleteMarketLicenseCache();
                return null;
            }

            // SmartPass会員判定
            if("1".equals(this.data.bu_flag)) {
                // SmartPass会員の場合
                if(isReturnCache(data, true, bJP) == false) {
                    deleteMarketLicenseCache();
                    return null;
                }
                if (mIsUseCache) {
                    // For cached requests a usable market entry is also copied into the per-app
                    // cache, so the next cached call can hit that cache first.
                    copyMarketLicenseToLicense(data, bJP, mIsOpenAlml);
                }
            } else if( PassdayUtil.isPassday(context, bJP)) {
                // Non-members keep the entry within its period only on a pass day.
                if (mIsUseCache) {
                    copyMarketLicenseToLicense(data, bJP, mIsOpenAlml);
                }
            } else {
                deleteMarketLicenseCache();
                return null;
            }
        } else {
            // Past the period only a BU member can still use the entry, through isReturnCache with
            // isAvailableCache false.
            if("1".equals(this.data.bu_flag)) {
                // SmartPass会員の場合
                if(isReturnCache(data, false, bJP)) {
                    if (mIsUseCache) {
                        copyMarketLicenseToLicense(data, bJP, mIsOpenAlml);
                    }
                } else {
                    deleteMarketLicenseCache();
                    return null;
                }
            } else {
                deleteMarketLicenseCache();
                return null;
            }
        }
        // The returned entry still holds its market fields, which processAuthorizeLicense reads.
        // The copy step changes only its per-app fields.
        return data;
    }

    /**
     * 準会員の場合のキャッシュ情報返却判定
     * @param data キャッシュデータ
     * @param isAvailableCache キャッシュ有効可否
     * @param bJP 現在国内フラグ
     */
    private boolean isReturnCache(LicenseAuthData data,
                                  boolean isAvailableCache, boolean bJP) {
        // 国内かどうかチェック
        if(bJP) {
            // 国内の場合は有効判定の結果をそのまま返却
            KLog.d(TAG, "現在地:日本国内");
            // In Japan the answer is just isAvailableCache, that is, whether the entry was within
            // its period.
            return isAvailableCache;
        } else {
            KLog.d(TAG, "現在地:日本国外");
        }

        // Wi-Fiに接続されているかチェック
        if(LocationUtil.isWifiConected(context)) {
            // Abroad on Wi-Fi, an entry that qualifies for extension is refused, which sends the
            // request on to checkVersion. The outcome is also kept in the isExtendPeriod field.
            KLog.d(TAG, "Wi-Fi接続済み");
            // キャッシュ有効期間が延長されているかチェック
            isExtendPeriod = isExtendPeriod(data);
            if(isExtendPeriod) {
                KLog.d(TAG, "キャッシュ有効期間延長あり");
                // キャッシュ有効期間が延長されていればキャッシュを返却しない
                return false;
            }
            KLog.d(TAG, "キャッシュ有効期間延長なし");
            // キャッシュ有効期間が延長されていなければ以降の判定を継続
        }

        // 会員認証確認処理日時判定
        if(!isSmartpassAuthPeriod(data)) {
            // Abroad, with or without Wi-Fi, the entry must also pass the member auth period and
            // the keep period; isAvailableCache is not used on this path.
            KLog.d(TAG, "会員認証確認処理日時が超過");
            return false;
        }

        // キャッシュ保存期間判定
        if(!isOverKeepPeriod(data)) {
            KLog.d(TAG, "キャッシュ保存期間超過");
            return false;
        }

        // キャッシュ有効（返却する）
        return true;
    }

    /**
     * キャッシュ有効期間延長有無判定
     * <処理対象>
     * 延長済みフラグが"1"でない
     * かつ、
     * [現在日時] > [キャッシュ作成日時+24時間]
     * かつ、
     * [現在日時] > [キャッシュ作成日時+(海外用オンラインライセンス認証有効期間)]
     *
     * @param data キャッシュデータ
     */
    private boolean isExtendPeriod(LicenseAuthData data) {
        // True only when the extend flag is not "1", more than 24 hours have passed since
        // creation, and now is after creation plus foreignLicenseauthPeriod hours. Example:
        // created at 10:00 with a period of "72", a minute past 10:00 the next day clears the
        // 24-hour test, but the result stays false until after 10:00 three days later.
        Date nowDate = new Date();
        Calendar nowCal = Calendar.getInstance();
        nowCal.setTime(nowDate);
        Calendar createCal = Calendar.getInstance();
        createCal.setTime(LocationUtil.changeJSTStringToDate(data
                .getMarketCreateTime()));

        KLog.d(TAG, "延長済みフラグ = " + data.getCacheExtendPeriodFlg());
        KLog.d(TAG, "キャッシュ作成日時 = " + createCal);
        KLog.d(TAG, "現在日時 = " + nowCal);
        KLog.d(TAG, "海外用オンラインライセンス認証有効期間 = "
                + this.data.foreignLicenseauthPeriod);

        // 延長済みフラグチェック
        if (EXTEND_FINISH.equals(data.getCacheExtendPeriodFlg())) {
            KLog.d(TAG, "延長済みフラグが1");
            return false;
        }
        KLog.d(TAG, "延長済みフラグが1ではない");

        // 最終認証日時+24時間
        createCal.add(Calendar.HOUR, 24);
        // Exactly 24 hours counts as within, because equality also returns false.
        if (createCal.after(nowCal) || createCal.compareTo(nowCal) == 0) {
            KLog.d(TAG, "キャッシュ作成日時が24時間以内");
            return false;
        }
        KLog.d(TAG, "キャッシュ作成日時が24時間超過");

        // Marketライセンス認証キャッシュ作成日時 + 海外用オンラインライセンス認証有効期間
        createCal.setTime(LocationUtil.changeJSTStringToDate(data
                .getMarketCreateTime()));
        // createCal was reset to the creation time before the foreign period is added. parseInt
        // throws NumberFormatException on a non-numeric setting, and this method does not catch
        // it.
        createCal.add(Calendar.HOUR,
                Integer.parseInt(this.data.foreignLicenseauthPeriod));

        // 現在日時とMarketライセンス認証キャッシュ作成日時 + 海外用オンラインライセンス認証有効期間の比較
        if (!nowCal.after(createCal)) {
            KLog.d(TAG,
                    "Marketライセンス認証キャッシュ作成日時 + "
                            + "海外用オンラインライセンス認証有効期間 ＜ 現在日時  ではない");
            return false;
        }

        KLog.d(TAG,
                "Marketライセンス認証キャッシュ作成日時 + "
                        + "海外用オンラインライセンス認証有効期間 ＜ 現在日時");

        return true;
    }

    /**
     * 会員認証確認処理日時の経過確認判定
     * @param data キャッシュデータ
     */
    private boolean isSmartpassAuthPeriod(LicenseAuthData data) {
        // True while buAuthTime plus smartpassAuthorizePeriod hours is not before now. With
        // buAuthTime 09:00 and a period of "24" it holds until 09:00 the next day and fails after
        // that.
        Date nowDate = new Date();

        Calendar sysCal = Calendar.getInstance();
        sysCal.setTime(nowDate);
        Calendar buCal = Calendar.getInstance();
        buCal
                .setTime(LocationUtil.changeJSTStringToDate(this.data.buAuthTime));

        KLog.d(TAG, "現在日時 = " + sysCal);
        KLog.d(TAG, "会員認証処理日時 = " + buCal);
        KLog.d(TAG, "スマートパス会員認証有効期間 = "
                + this.data.smartpassAuthorizePeriod);

        // Hours are added with Calendar.HOUR; a non-numeric period throws NumberFormatException to
        // the caller.
        buCal.add(Calendar.HOUR, Integer
                .parseInt(this.data.smartpassAuthorizePeriod));
        if (buCal.before(sysCal)) {
            KLog
                    .d(
                            TAG,
                            "(会員認証確認処理日時 + スマートパス会員認証有効期間 >="
                                    + " 現在日時)　ではない");
            return false;
        }

        return true;
    }

    /**
     * キャッシュ保存期間の超過確認判定
     *
     * @param data
     *            キャッシュデータ
     */
    private boolean isOverKeepPeriod(LicenseAuthData data) {
        // Returns true while the entry is within the keep period, and false when it is past it or
        // from another month.
        Date nowDate = new Date();
        Calendar nowCal = Calendar.getInstance();
        nowCal.setTime(nowDate);
        Date cacheDate = LocationUtil.changeJSTStringToDate(data
                .getMarketCreateTime());
        Calendar cacheCal = Calendar.getInstance();
        cacheCal.setTime(cacheDate);

        KLog.d(TAG, "現在日時 = " + nowCal);
        KLog.d(TAG, "Marketライセンス認証キャッシュ作成日時 = " + cacheCal);
        KLog.d(TAG, "海外用Marketライセンス認証キャッシュ保存期間 = "
                + this.data.licenseauthCacheKeepPeriod);

        // 日付(年月)のチェック
        SimpleDateFormat sdf = new SimpleDateFormat(
                "yyyyMM");
        // Year and month are compared in GMT. An entry created two hours before the month changes
        // in GMT fails here even when its keep period has not run out.
        sdf.setTimeZone(TimeZone.getTimeZone("GMT"));
        String sDate = sdf.format(nowDate);
        String sCacheDate = sdf.format(cacheDate);
        if (!sDate.equals(sCacheDate)) {
            KLog.d(TAG, "キャッシュ作成日時が今月ではない(先月)");
            return false;
        }

        // Creation plus licenseauthCacheKeepPeriod hours must not be before now; an entry exactly
        // at the limit still passes.
        cacheCal.add(Calendar.HOUR, Integer
                .parseInt(this.data.licenseauthCacheKeepPeriod));
        if (nowCal.after(cacheCal)) {
            KLog.d(TAG,
                    "Marketライセンス認証キャッシュ作成日時 + "
                            + "海外用Marketライセンス認証キャッシュ保存期間 "
                            + "＜ 現在日時");
            return false;
        }

        KLog.d(TAG, "Marketライセンス認証キャッシュ作成日時 + "
                + "海外用Marketライセンス認証キャッシュ保存期間 ＜= 現在日時");

        return true; // キャッシュ有効
    }

    /**
     * マーケットキャッシュ情報設定をコピー
     *
     * @param data
     *            キャッシュデータ
     * @param bJP
     *            現在地(国内/国外)
     * @param alml
     *            Alml機能有効/無効判定。
     */
    private void copyMarketLicenseToLicense(LicenseAuthData data,
                                            boolean bJP, boolean alml) {

        // The per-app fields take the market values, with the current time as creation time and
        // this request's cacheTime, so the per-app entry's age starts now even if the market data
        // is older.
        String date = LocationUtil.changeJapanTime(new Date());
        data.setCacheTime(cacheTime);
        data.setLicenseAuthInfo(data.getMarketLicenseAuthInfo());

        data.setElapsedTime(Long.valueOf(data.getMarketElapsedTime()));
        data.setCreateTime(date);
        data.setAccountStatus(Integer.valueOf(data.getMarketAccountStatus()));
        data.setBuStatus(Integer.valueOf(data.getMarketBuStatus()));
        data.setLogStatus(Integer.valueOf(data.getMarketLogStatus()));
        data.setSeed(data.getMarketSeed());
        // The flags are copied only for alml requests, matching how the per-app cache is read with
        // mIsOpenAlml.
        if (alml) {
            data.setAuFlg(Integer.valueOf(data.getMarketAuFlg()));
            data.setUqFlg(Integer.valueOf(data.getMarketUqFlg()));
        }

        try {
            // Insert failures are ignored; the current reply still uses the market entry.
            licenseAuthDao.insert(data, mIsOpenAlml);
        }catch(OutOfMemoryError e){
        }catch(NullPointerException e){
        }catch(IOException e){
        }
    }

    /**
     * ライセンス認証キャッシュ情報設定をMarketライセンス認証キャッシュ情報設定にコピーする。
     *
     * @param data
     *            ライセンス認証キャッシュ情報設定
     */
    private void copyLicenseToMarketLicense(LicenseAuthData data,boolean alml) {

        // Copies in the opposite direction from copyMarketLicenseToLicense. It only changes the
        // object and does not store it.
        data.setMarketCacheTime(data.getCacheTime());
        data.setMarketLicenseAuthInfo(data.getLicenseAuthInfo());

        data.setMarketElapsedTime(Long.valueOf(data.getElapsedTime()));
        data.setMarketCreateTime(data.getCreateTime());
        data.setMarketAccountStatus(Integer.valueOf(data.getAccountStatus()));
        data.setMarketBuStatus(Integer.valueOf(data.getBuStatus()));
        data.setMarketLogStatus(Integer.valueOf(data.getLogStatus()));
        data.setMarketSeed(data.getSeed());
        if (alml) {
            data.setMarketAuFlg(Integer.valueOf(data.getAuFlg()));
            data.setMarketUqFlg(Integer.valueOf(data.getUqFlg()));
        }
        // The extend flag "1" is set from the isExtendPeriod field as isReturnCache last left it.
        if (isExtendPeriod) {
            // 延長フラグが立っていれば[1]を保存
            data.setCacheExtendPeriodFlg(EXTEND_FINISH);
        }

        // この時点ではLicenseAuthDataへのインサートはしない
    }

    /**
     * ステータスが正常値かどうかを判定する
     * @param accountStatus アカウント登録状態
     * @param buStatus SmartPass会員登録ステータス
     * @param logStatus ログ収集抑制フラグ
     * @param auFlg auフラグ
     * @param uQFIg UQフラグ
     */
    private boolean isValidStatus(int accountStatus,
                                  int buStatus, int logStatus, int auFlg, int uQFIg) {

        // Each of the three statuses must be 0, 1 or 2. For alml-open requests the au and UQ flags
        // must be 0 or 1, so the default 9 fails there. Example: statuses 1, 2 and 0 with auFlg 1
        // and uqFlg 0 pass.
        if( accountStatus < 0
                || accountStatus > 2) {
            return false;
        }

        if( buStatus < 0
                || buStatus > 2) {
            return false;
        }

        if( logStatus < 0
                || logStatus > 2) {
            return false;
        }

        if (mIsOpenAlml) {
            //AUフラグ判定
            if (1 != auFlg
                && 0 != auFlg) {
                return false;
            }

            //UQフラグ判定
            if (1 != uQFIg
                && 0 != uQFIg) {
                return false;
            }
        }
        return true;
    }

    /**
     * マーケットキャッシュ情報管理ファイル削除<br>
     * ライセンス認証API利用で使用
     */
    private void deleteMarketLicenseCache() {
        // Deletes the market entry for the current packageName field; failures are ignored.
        try {
            licenseAuthDao.deleteMarketLicenseAuth(packageName);
        } catch (OutOfMemoryError e) {
        } catch (IOException e) {
        }

    }

    /**
     * 権限チェック処理
     */
    @Override
    protected void onPermissionCheckGranted()
    {
        // callType tells which flow was waiting on the permission screen, and true selects the
        // callback form of the login check.
        switch ( callType )
        {
            case CLEAR_CACHE: //キャッシュ削除
                initClearChache(true);
                break;
            default: //ライセンス認証
                initAuthorizeLicense(true);
                break;
        }
    }
    /**
     *
     * ライセンス認証キャッシュファイルのチェック
     *
     */
    private void checkLicenseKslFile(Context context) {

        KSLUtil kslutil = new KSLUtil(context);

        // The path is built from the app's own package name under /data/data, and an unreadable
        // file there is deleted.
        kslutil.setFilePath("/data/data/" + context.getPackageName() + "/market_license_auth.ksf");

        //ライセンス認証ファイルが読み込めなかった場合削除
        if (!kslutil.checkKslFileAvailable()) {
            KLog.d(TAG, "ファイル破損");
            kslutil.deleteLicenseAuthFile();
        }
    }
}
