/*
 * Keeps the current market authentication value and its expiry, both in memory through DataManager
 * and nextUpdate and in a database through MarketAuthDao. initialize or initializeNoDeploy
 * supplies the context and DAO that the save, clear and update paths rely on. loadMarketAuth
 * refreshes device info and hands the fetch to MarketAuthGetter. The first updateMarketAuth
 * overload either re-fetches with the stored alias ID and password, or asks MarketAuthUpdater for
 * a newer value once the expiry has passed. The TelegramService overload does the update
 * synchronously instead. Both listener objects feed saveMarketAuth, which stores the value with an
 * expiry, or clears everything on null, then notify the single stored MarketAuthListener.
 */
package com.lanretix.market.device;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.text.TextUtils;

import com.lanretix.market.DeviceInfoWrapper;
import com.lanretix.market.data.ApplicationPackData;
import com.lanretix.market.data.DataManager;
import com.lanretix.market.data.MarketAuthData;
import com.lanretix.market.data.SaveData;
import com.lanretix.market.database.MarketAuthDao;
import com.lanretix.market.exception.AppException;
import com.lanretix.market.exception.CriticalException;
import com.lanretix.market.exception.InsufficientStorageException;
import com.lanretix.market.exception.TelegramException;
import com.lanretix.market.logic.LogicManager;
import com.lanretix.market.logic.LogicParameter;
import com.lanretix.market.logic.LogicType;
import com.lanretix.market.logic.telegram.TelegramService;
import com.lanretix.market.logic.telegram.TelegramUpdateMarketAuth;
import com.lanretix.market.ui.BuContractStatusCallBack;
import com.lanretix.market.util.KLog;
import com.lanretix.market.util.KPreferenceUtil;
import com.lanretix.market.util.KSLUtil;
import com.lanretix.market.xml.XRoot;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;

/**
 * MarketAuthを管理します。
 * <p>
 * MarketAuthの有効期限を管理し、認証が必要な場合は
 * ユーザ情報を用いてマーケット情報取得電文の送信を行います。
 */
public class MarketAuthManager {

    /**
     * ログイン履歴の上限数。
     */
    private static final int AUID_SAVE_DATA_MAX_COUNT = 20;
    
    /** 通信でのサイレントモード */
    public static final boolean SILENT_MODE_ON = true;
    /** 通信で非サイレントモード */
    public static final boolean SILENT_MODE_OFF = false;
    /** プログレス画面表示ON */
    public static final boolean PROGRESS_MODE_ON = true;
    /** プログレス画面表示OFF */
    public static final boolean PROGRESS_MODE_OFF = false;

    /** ユーザ認証情報未設定 */
    public static final int MARKET_AUTH_USER_INFO_NO_SETTING = 1;
    /** 何もしない */
    public static final int MARKET_AUTH_NOTHING = 2;
    /** 接続エラー */
    public static final int MARKET_AUTH_CONNECT_ERROR = 3;
    /** デバイス端末情報エラー */
    public static final int MARKET_AUTH_DEVICE_INFO_ERROR = 4;
 // ログタグ又は部品識別
    private static final String TAG = "MarketAuthManager";
    /**
     * Connection and helper used only inside updateUserLogin, which opens a new one on each call.
     */
    private SQLiteDatabase db = null;
    private SQLiteHelper mHelper = null;
    /**
     * The single caller listener. loadMarketAuth, repostMarketAuth and the first updateMarketAuth
     * overload each replace it, so an earlier caller stops receiving results.
     */
    private MarketAuthListener listener = null;
    /**
     * Absolute expiry of the held value. A null value (never loaded, cleared, or no saved row)
     * counts as already expired in both updateMarketAuth overloads.
     */
    private Date nextUpdate = null;

    private Context context = null;
    /**
     * Set only by loadMarketAuth.
     */
    private LogicManager mLogicManager = null;
    // MarketAuth保存DAO
    private MarketAuthDao marketAuthDao = null;
    // 起動時かどうか
    private boolean mStartUp = false;

    /**
     * MarketAuthGetterのリスナー。
     */
    private MarketAuthGetter.MarketAuthGetterListener mGetterListener 
                            = new MarketAuthGetter.MarketAuthGetterListener() {

        private BuContractStatusCallBack buContractStatusCallBack
            = new BuContractStatusCallBack() {
            @Override
            public void buContractStatusCallback(LogicParameter param) {
                if ( listener!=null ) {
                    listener.onSuccess();
                }
            }
        };

        @Override
        public void onSuccess(LogicParameter param) {
            // パラメータを取り出す。
            String market = (String) param.get("KEY_MARKET");

            // MarketAuthの保存
            long updateInterval = (Long) param
                    .get("KEY_UPDATE_INTERVAL");
            // Saving comes before the try block, so the new value and its expiry are stored even
            // if the ID handling below throws.
            saveMarketAuth(market, updateInterval);

            // Every Throwable in this block is swallowed. A failure part-way leaves the later
            // steps undone, but control still reaches the package-list cleanup and
            // listener.onSuccess.
            try{
                // 統合IDトークンの保存
                ProtectedDataManager prot = ProtectedDataManager.getInstance();
                // 統合ID変更フラグ解除
                prot.clearAliasIdChanged();
                // The same ID is saved to protected data, set in DataManager, and used as the key
                // for the login history row below.
                String systemAuOneId = (String) param.get("KEY_SYSTEM_AUONE_ID");
                prot.SaveId(context, systemAuOneId);
                DataManager.getInstance().setAuOneId(systemAuOneId);
                // 保護データの読み込み
                prot.loadProtectedData(context);
                // セーブデータの復元
                SaveData.getInstance().load(context);

                // ログイン履歴の更新
                updateUserLogin(systemAuOneId);

                // デバイス認証タイプを取得
                int deviceAuthType = prot.getDeviceAuthType(context);
                // Device auth type 2 skips the alias ID and instead persists the last token; every
                // other type stores KEY_ALIAS_AUONE_ID in both ProtectedDataManager and
                // DataManager.
                if( 2 != deviceAuthType ){
                    // 統合IDエイリアスの保存
                    String AliasAuOneId = (String) param.get("KEY_ALIAS_AUONE_ID");
                    prot.saveAliasId(context, AliasAuOneId);
                    DataManager.getInstance().setAliasAuoneId(AliasAuOneId);                    
                }else{
                    DataManager.getInstance().saveLastAuOneToken(context);
                }

            } catch (Throwable e) {
                // CriticalExceptionやRuntimeExceptionが発生しても処理を続ける
            }
            //ここで一旦セーブデータをログ出力(エイリアス設定後)
            DataManager.getInstance().ShowLogSaveData(context, "GetMarketAuth後"); 

            // 保存されたパッケージリストを削除
            List<ApplicationPackData> updatePackageList = KPreferenceUtil
                    .getPackListByPreference(context);
            // After each successful fetch, the package list stored in preferences is read and then
            // deleted.
            KPreferenceUtil.deletePackListByPreference(context, updatePackageList);
            
            if (listener != null) {
                listener.onSuccess();
            }

        }
        
        /*
         * ログインした日時をログイン履歴に保存し、上限数を超えた場合は
         * 古い履歴とそのセーブデータを削除する。
         */
        public void  updateUserLogin(String auOneId) {

            // DB接続またはDB作成
            mHelper = new SQLiteHelper(context);
            // A new writable connection is opened on each call and closed in the finally block.
            db = mHelper.getWritableDatabase();
            Cursor historyCursor = null;
            try {

            // 受け取ったauOneIdを含むログイン履歴が存在するかを検証
            String query = "SELECT * FROM login_history WHERE auOneId = ?;";
            // String.valueOf turns a null ID into the text "null", so the row is matched and
            // stored under that text rather than as SQL NULL.
            Cursor cursor = db.rawQuery(query, new String[] { String.valueOf(auOneId) });
            Date date = new Date();
            SimpleDateFormat sdf
                    = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss");
            // The count is read before the cursor closes. Exactly one row updates the date, zero
            // rows inserts one, and more than one row does neither.
            int cursorCount = cursor.getCount();
            cursor.close();
            
            if(cursorCount == 1){ //一件有り
                // ログイン履歴が存在した場合、最後に受け取ったログイン日時で更新
                String sqlupdate
                    = "UPDATE login_history SET lastLoginDate = ? WHERE auOneId = ?;";
                // Dates are written as yyyy/MM/dd HH:mm:ss text. Its fixed-width,
                // largest-unit-first layout is what lets ORDER BY lastLoginDate sort the rows in
                // time order as plain strings.
                db.execSQL(sqlupdate, new Object[] { sdf.format(date), String.valueOf(auOneId) });
                
            }else if(cursorCount == 0){
                // 無いとき
                String sqlinsert
                    = "INSERT INTO login_history(auOneId, lastLoginDate)  values(?, ?);";
                db.execSQL(sqlinsert, new Object[] { String.valueOf(auOneId), sdf.format(date) });
            }

            // 全ログイン履歴の取得(日付が早い順にとってくる)
            String sql = "SELECT * FROM login_history ORDER BY lastLoginDate ASC;";
            historyCursor = db.rawQuery(sql, null);
            // Rows beyond the limit of 20 are pruned oldest first. For example, 23 rows give
            // overCount 3, so the three earliest rows lose both their save-data file and their
            // history row.
            int overCount = historyCursor.getCount() - AUID_SAVE_DATA_MAX_COUNT;

            // 取得したレコード数が上限数を超えている場合
            if( overCount > 0 ){
                //最初へ
                historyCursor.moveToFirst();
                // 上位から超過分だけ該当のauOneIdのSaveDataを削除
                for(int i=0; i < overCount; i++) {
                    // レコードのIDをキーにして、SaveDataを削除
                    String deleteCheckId = historyCursor.getString(0);
                    // Column 0 serves as the ID both for the save-data file and for the DELETE
                    // below.
                    SaveData.getInstance().deleteSaveDataFile(context,deleteCheckId);
                    // その後該当レコード削除
                    String sqldelete = "DELETE FROM login_history WHERE auOneId = ?;";
                    db.execSQL(sqldelete, new Object[] { String.valueOf(deleteCheckId) });
                    
                    // 次へ移動
                    historyCursor.moveToNext();   
                }
            }
            } finally {
            if (historyCursor != null) {
                historyCursor.close();
            }
            // DB接続クローズ
            db.close();
            }
        }

        @Override
        public void onError(LogicType type, int result, LogicParameter param) {
            // Any fetch or post failure discards the held value, its expiry and both stored IDs
            // before the caller is notified.
            saveMarketAuth(null, 0);

            if (listener != null) {
                listener.onError(type, result, param);
            }
        }
    };

    /**
     * MarketAuthUpdaterのリスナー。
     */
    private MarketAuthUpdater.MarketAuthUpdaterListener mUpdaterListener
            = new MarketAuthUpdater.MarketAuthUpdaterListener() {

        // Same storage path as the getter's success, but without any ID or login-history handling.
        @Override
        public void onSuccess(String marketAuth, long updateInterval) {
            // MarketAuthの保存
            saveMarketAuth(marketAuth, updateInterval);

            if (listener != null) {
                listener.onSuccess();
            }
        }

        @Override
        public void onError(LogicType type, int result,
                LogicParameter param) {
            // 前回までのMarketAuthを破棄する
            saveMarketAuth(null, 0);

            if (listener != null) {
                listener.onError(type, result, param);
            }
        }
    }; // mUpdaterListener

    // AUマーケットMarketAuth取得クラス
    private MarketAuthGetter mMarketAuthGetter = new MarketAuthGetter();

    // AUマーケットMarketAuth更新クラス
    private MarketAuthUpdater mMarketAuthUpdater = new MarketAuthUpdater();


    /**
     * MarketAuth処理のリスナー。
     */
    public interface MarketAuthListener {
        /**
         * MarketAuth処理に成功した時に呼び出されます。
         */
        public void onSuccess();

        /**
         * MarketAuth取得処理に失敗した時に呼び出されます。
         *
         * @param type Logicタイプ
         * @param result リザルトコード
         * @param param
         */
        public void onError(LogicType type, int result, LogicParameter param);
    }

    /**
     * MarketAuthの有効期限を返します。
     *
     * @return MarketAuthの有効期限
     */
    public Date getNextUpdate() {
        return nextUpdate;
    }

    /**
     * MarketAuthを返します。
     *
     * @return MarketAuth
     */
    public String getMarketAuth() {
        return DataManager.getInstance().getMarketAuth();
    }

    /**
     * MarketAuthを保持しているかを返します。
     *
     * @return true:保持している、false:保持していない
     */
    public boolean hasMarketAuth() {
        // Only null counts as absent; an empty string still returns true.
        if (getMarketAuth() == null)
            return false;

        return true;
    }

    /**
     * DBを初期化し、保存されたMarketAuthを読み込みます。
     *
     * @param cont
     */
    public void initialize(Context cont) {
        this.context = cont;
        this.marketAuthDao = new MarketAuthDao();
        // The DAO must be initialised before loadSavedMarketAuth reads from it.
        this.marketAuthDao.initDatabase(cont);

        // 保存されたMarketAuthを取得
        loadSavedMarketAuth();

    }

    /**
     * 保存されたMarketAuthを読み込まずにDBを初期化します。
     *
     * @param cont
     */
    public void initializeNoDeploy(Context cont) {
        // Same setup as initialize without reading the saved value, so DataManager and nextUpdate
        // keep whatever they already held.
        this.context = cont;
        this.marketAuthDao = new MarketAuthDao();
        this.marketAuthDao.initDatabase(cont);
    }


    /**
     * auoneIdとpasswordを取り渡します
     *
     * @param id
     * @param pw
     * @param silentMode
     * @return LogicParameterクラスがかえります
     */
    public LogicParameter createGetMarketAuthParam(String id,
            String pw, boolean silentMode) {
        // Builds the ID and password entries that loadMarketAuth passes to the GET task unchanged.
        LogicParameter lp = new LogicParameter();
        lp.isSilentMode = silentMode;
        lp.put("auoneid", id);
        lp.put("password", pw);

        return lp;
    }

    /**
     *  通信で必要なLogicParameterリターン
     *
     *  ・GetMarketAuthParamForNoAst用
     *
     * @param accessToken
     * @param silentMode
     * @return
     */
    public LogicParameter createGetMarketAuthParamForNoAst(
            String accessToken, boolean silentMode) {
        LogicParameter param = new LogicParameter();
        param.isSilentMode = silentMode;
        param.put("token", accessToken);
        return param;
    }

    /**
     * MarketAuthの取得を行います。
     *
     * @param context
     * @param listener
     * @param queueMgr
     * @param param
     * @param isProgress
     */
    public void loadMarketAuth(Context context
                    , MarketAuthListener listener ,LogicManager queueMgr
                    , LogicParameter param, boolean isProgress) {

        // The context, listener and manager are stored first, so the callbacks and later updates
        // use them.
        KLog.funcIn(TAG, "loadMarketAuth");

        // 関数の引数のcontextをクラスフィールドに設定し
        // 再利用できるようにす
        this.context = context;

        // 関数の引数のMarketAuthListenerをクラスフィールドに設定し
        // 再利用できるようにす
        this.listener = listener;

        // 関数の引数のLogicManagerをクラスフィールドに設定し
        // 再利用できるようにす
        this.mLogicManager = queueMgr;

        // デバイス情報の取得
        // CriticalExceptionが発生した場合は
        // 動作を止めるようにし、listenerにエラーリターンすることとする
        try{
            // If device info can't be loaded, no fetch starts and the passed listener gets
            // MARKET_AUTH_DEVICE_INFO_ERROR with a null type. Silent mode for the fetch comes from
            // param.isSilentMode.
            DeviceInfoWrapper.getInstance(context).loadDeviceInfo();
        }catch (CriticalException e) {
            //MarketAuthの取得のエラーとする
            listener.onError(null, MARKET_AUTH_DEVICE_INFO_ERROR, param);
            return;
        }
        
        // メンバー変数のnullチェック
        if(mMarketAuthGetter != null) {
            // マーケット認情報取得
            mMarketAuthGetter.requestGetMarketAuth(mGetterListener, queueMgr
                                                , param, param.isSilentMode
                                                , isProgress);
        }
        // This line is also reached after destroy has set the getter to null; in that case nothing
        // was queued and no listener is called.
        KLog.funcOut(TAG, "loadMarketAuth");
    }

    /**
     * MarketAuthの取得結果をAUマーケットサーバーに送信します。
     *
     * @param queueMgr
     * @param listener
     * @param param
     * @param silentMode
     * @param isProgress
     */
    public void repostMarketAuth(LogicManager queueMgr,
            MarketAuthListener listener, LogicParameter param,
            boolean silentMode, boolean isProgress) {
        // Only the listener is replaced. The getter posts through the queueMgr passed here, not
        // the stored manager field.
        this.listener = listener;
        mMarketAuthGetter.repostMarketAuth(mGetterListener,
                queueMgr, param, silentMode, isProgress);
    }

    /**
     * 保存されたMarketAuthを取得し、セットします。
     *
     * @return true:成功、false:失敗
     */
    private boolean loadSavedMarketAuth() {
        MarketAuthData data = null;
        String marketAuth = null;
        String token = null;
        Date nextUpdate = null;
        boolean successful = false;
        DataManager dm = DataManager.getInstance();
        try {
            // 保存されたMarketAuthを取得
            data = this.marketAuthDao.selectMarketAuth();
            // With no saved row, both values stay null, so DataManager holds no value and
            // nextUpdate counts as expired.
            if (data == null) {
                marketAuth = null;
                nextUpdate = null;
            } else {
                marketAuth = data.getMarketAuth();
                // The DAO's next-update value is absolute milliseconds, as saveMarketAuth writes
                // it.
                nextUpdate = new Date(data.getNextUpdate());
            }
            token = new KSLUtil(context).readToKsfHashMapSimple("KEY_LAST_AUONE_TOKEN_");
            dm.ShowLogSaveData(context, "保存情報取得");
            
        } catch (FileNotFoundException e) {
            // 取得失敗
        } catch (OutOfMemoryError e) {
            // 取得失敗
        } catch (InsufficientStorageException e) {
            // 取得失敗
        } catch (IOException e) {
            // 取得失敗
        } finally {
            // The finally block runs after every caught failure too, so DataManager and nextUpdate
            // are always overwritten, with null for anything not read. Success means a row was
            // found, even if reading the token failed afterwards.
            successful = (data != null);
            dm.setMarketAuth(marketAuth);
            dm.setKslAuOneToken(token);
            this.nextUpdate = nextUpdate;
        }

        return successful;
    }

    /**
     * MarketAuthの保存を行います。
     *
     * @param marketAuth
     * @param updateInterval
     */
    public void saveMarketAuth(final String marketAuth, long updateInterval) {
        KLog.beginProcess("MarketAuthの保存", null);

        // The expiry is now plus the interval in seconds. For example, an interval of 3600 gives a
        // time 3,600,000 ms ahead.
        long nextUpdateTimeMillis
                = System.currentTimeMillis() + (updateInterval * 1000);

        // A null value clears the in-memory value, the interval and both IDs, then removes the
        // stored row. An empty string is not treated as null here and is saved like any other
        // value.
        if (marketAuth == null) {
            DataManager.getInstance().setMarketAuth(null);
            DataManager.getInstance().setMarketAuthUpdateInterval(null);
            DataManager.getInstance().setAuOneId(null);
            DataManager.getInstance().setAliasAuoneId(null);
            // MarketAuthの破棄
            clearMarketAuth();

        } else {
            DataManager.getInstance().setMarketAuth(marketAuth);
            // The interval field receives the absolute expiry in milliseconds as text, not the
            // interval itself.
            DataManager.getInstance().setMarketAuthUpdateInterval(String.valueOf(nextUpdateTimeMillis));

            nextUpdate = new Date(nextUpdateTimeMillis);

            MarketAuthData data = new MarketAuthData();
            data.setMarketAuth(marketAuth);
            data.setNextUpdate(nextUpdateTimeMillis);

            // Storage failures are swallowed, as is the NullPointerException raised when no DAO
            // was set up. In those cases memory holds the new value even though it was not
            // persisted.
            try {
                marketAuthDao.save(data);
            } catch (OutOfMemoryError e) {
                // 保存失敗
            } catch (NullPointerException e) {
                // 保存失敗
            } catch (IOException e) {
                // 保存失敗
            }
        }

        KLog.endProcess("MarketAuthの保存", null);
    }


    /**
     * MarketAuthの保存を行います。
     * 
     * @param context
     * @param marketAuth
     */
    public static void saveMarketAuth(Context context, String marketAuth) {
        // Opens its own DAO and destroys it in the finally block, without using any instance
        // state. A null or empty value deletes the row. Otherwise the value replaces the stored
        // one only if a row exists, which keeps that row's expiry. With no row, only DataManager
        // is updated.
        MarketAuthDao marketAuthDao = null;
        try {
            marketAuthDao = new MarketAuthDao();
            marketAuthDao.initDatabase(context);
            DataManager.getInstance().setMarketAuth(marketAuth);
            if (TextUtils.isEmpty(marketAuth)) {
                marketAuthDao.deleteMarketAuth();
            } else {
                MarketAuthData data = marketAuthDao.selectMarketAuth();
                if (data != null) {
                    data.setMarketAuth(marketAuth);
                    marketAuthDao.save(data);
                }
            }
        } catch (FileNotFoundException e) {
            // 保存失敗
        } catch (OutOfMemoryError e) {
            // 保存失敗
        } catch (InsufficientStorageException e) {
            // 保存失敗
        } catch (IOException e) {
            // 保存失敗
        } finally {
            if (marketAuthDao != null) {
                marketAuthDao.destroy();
            }
        }
    }


    /**
     * MarketAuthの破棄を行います。
     */
    private void clearMarketAuth() {
        // Memory is cleared first, so the value is gone even if the stored row can't be deleted.
        DataManager.getInstance().setMarketAuth(null);
        nextUpdate = null;

        // メンバー変数のnullチェック
        try{
            if (marketAuthDao != null) {
                marketAuthDao.deleteMarketAuth();
            } else {
                KLog.w("MarketAuthManager#clearMarketAuth", "marketAuthDaoがnullです。");
            }
        } catch (OutOfMemoryError e) {
            // 削除失敗
        } catch (IOException e) {
            // 削除失敗
        }

    }

    /**
     * MarketAuthの有効期限を確認し、有効期限が過ぎていて取得済みならば更新します。
     *
     * @param listener
     * @param queMgr
     * @return
     */
    public boolean updateMarketAuth(MarketAuthListener listener, LogicManager queMgr) {
        // Returns true once it has started a request or already called the listener. A false
        // return means no callback will follow from this call.
        KLog.funcIn(TAG, "updateMarketAuth");
        
        // The field is replaced before the null check, so passing null also clears the stored
        // listener.
        this.listener = listener;

        // listenerのnullチェック
        if (listener == null)
            return false;

        ProtectedDataManager prot = ProtectedDataManager.getInstance();
        try{
            // A CriticalException while loading protected data ends the call with false and no
            // callback.
            prot.loadProtectedData(context);
        } catch (CriticalException e) {
            return false;
        }

        //■エイリアス情報設定チェック
        if (prot.isAliasIdChanged(context) || !hasMarketAuth()) { 

            // エイリアスIDでMarketAuthを再取得する
            String aliasAuOneId = prot.getAliasAuOneId(context);
            // A re-fetch needs a non-empty alias ID and usesSafetyBox. Otherwise control falls
            // through to return false with no callback, even when no value is held.
            if(!TextUtils.isEmpty(aliasAuOneId) && prot.usesSafetyBox(context)) {
            
                LogicParameter param = new LogicParameter();
                param.isSilentMode = true;
                param.put("auoneid", aliasAuOneId);
                // 引数のMarketAuthListenerを渡して再びMarketAuth取得させる
                String password = prot.getAuOnePassword();
                param.put("password", password);
                // Uses the stored context, so initialize or an earlier loadMarketAuth must have
                // set it; the request is silent with progress off.
                loadMarketAuth(context,listener,queMgr,param,false);
                return true;
            }

        } else {
            // エイリアスIDに変更がなく、MarketAuthを保持している場合

            if(prot.getAuOneId()==null){
                // ユーザ認証情報未設定としてエラーを返す
                listener.onError(LogicType.UPDATE_MARKET_AUTH, MARKET_AUTH_USER_INFO_NO_SETTING, null);
                // The error is reported with a null parameter.
                return true;
            }
            
            // Expiry counts as reached when nextUpdate is null, earlier than now, or equal to now.
            // While the value is still valid, the method returns false and the listener is not
            // called.
            Date now = new Date();

            // MarketAuthの有効期限が切れているか
            if (nextUpdate == null || nextUpdate.before(now) || nextUpdate.equals(now)) {
                // MarketAuthを持っているか
                if (getMarketAuth() != null) {

                    // 引数のQueueManagerを渡して最新のMarketAuthを取得させる
                    mMarketAuthUpdater.requestGetLatestMarketAuth(queMgr, mUpdaterListener);
                    return true;
                }

            }

        }
        KLog.funcOut(TAG, "updateMarketAuth");
        return false;
    }


    /**
     * DB接続を閉じます。
     *
     */
    public void destroy() {
        // Once destroyed, the getter is null, so loadMarketAuth queues nothing and its listener is
        // not called.
        if(marketAuthDao!=null){
            marketAuthDao.destroy();
            marketAuthDao = null;
        }

        // それぞれのMarketAuth取得更新系クラスをnull
        mMarketAuthGetter = null;
        mMarketAuthUpdater = null;
    }

    /**
     * Synchronous update. Returns false only when no value is held or the server reports result
     * code 533. Every other outcome returns true, including a value still valid, other server
     * errors and an empty response.
     */
    public boolean updateMarketAuth(final TelegramService service, boolean isBgDomain) {
        final DeviceInfoWrapper dw = DeviceInfoWrapper.getInstance(context);        
        try {
            KLog.d("UpdateMarketAuth", "Refreshing DeviceInfo.");
            // A failed device-info refresh is printed and ignored, and the update continues.
            dw.loadDeviceInfo();
        } catch (CriticalException e) {
            e.printStackTrace();
        }
        
        if(TextUtils.isEmpty(getMarketAuth())){
            KLog.d("UpdateMarketAuth", "MarketAuth is empty.");
            return false;
        }
        
        Date now = new Date();
        // Same expiry rule as the other overload: null, past or exactly now means an update is
        // due.
        boolean isUpdate = (nextUpdate == null || nextUpdate.before(now) || nextUpdate.equals(now));
        if(!isUpdate){
            KLog.d("UpdateMarketAuth", "Time is not overed.");
            return true;
        }
        
        KLog.d("UpdateMarketAuth", "Updating MarketAuth.");
        
        final LogicParameter _param = new LogicParameter();
        _param.isSilentMode = true;
        // The request is silent, and the background-domain flag comes from the caller.
        _param.isBgDomain = isBgDomain;
        final TelegramUpdateMarketAuth mTelegramLogic = new TelegramUpdateMarketAuth(context, _param);

        XRoot root = null;
        try {
            // The parsed response comes back directly from the service rather than through a queue
            // callback.
            root = service.getXMLOverConnection(context, mTelegramLogic);
            
        } catch (AppException e) {
            e.printStackTrace();
            if(e instanceof TelegramException){
                int serverResultCode = ((TelegramException)e).serverResultCode;
                if(serverResultCode!=0){
                    // Code 533 returns false and leaves the held value and expiry unchanged; any
                    // other non-zero code returns true, also without changes.
                    if(serverResultCode==533){
                        KLog.d("UpdateMarketAuth", "GetLatestMarketAuth is error[" + ((TelegramException)e).serverResultCode + "]");
                        return false;
                    }else{
                        KLog.d("UpdateMarketAuth", "GetLatestMarketAuth is error[" + ((TelegramException)e).serverResultCode + "]");
                        return true;
                    }
                }
                
            }
            
        }

        // A null root, which is what an AppException with server result code 0 leaves, or a
        // missing result keeps the held value and expiry untouched.
        if (root == null || root.result == null){
            KLog.d("UpdateMarketAuth", "Response is empty");
            return true;
        }

        if (root.auth == null){
            KLog.d("UpdateMarketAuth", "Authorize info is empty.");
            return true;
        }

        String marketAuth = root.auth.market;
        Long interval = root.auth.update_interval;
        // If the response has auth data but an empty value or no interval, the held value and IDs
        // are cleared. Otherwise the new value is stored with an expiry of now plus the interval
        // in seconds.
        if(TextUtils.isEmpty(marketAuth) || interval == null){
            saveMarketAuth(null, 0);            
        } else {
            KLog.d("UpdateMarketAuth", "MarketAuth is updated!");
            saveMarketAuth(marketAuth, interval);
        }
        
        return true;        
    }

    public void setStartUp() {
        mStartUp = true;
    }

}// end of MarketAuthManager.java
