/*
 * Keeps the market app's saved settings in memory and moves them to and from two SharedPreferences
 * stores and two private text files. Per-user values live in a store named "savedata_" plus the ID
 * returned by ProtectedDataManager.getAuOneId(). Device-wide values (MAC address, device info,
 * update-dialog flag, chmod flag, cache and license periods) live in the plain "savedata" store.
 * load() runs loadIndividualData() before loadCommonData(), and save() writes the per-user values,
 * then the update-dialog flag, then the access list. The other values each have their own save
 * method. A shared instance is reached through getInstance(), while the static MAC address, device
 * info and KSL flag are cached outside any instance.
 */
package com.lanretix.market.data;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.text.TextUtils;

import com.lanretix.market.auth.AuOneTokenAccessWrapper;
import com.lanretix.market.device.ProtectedDataManager;
import com.lanretix.market.exception.AppException;
import com.lanretix.market.exception.CriticalException;
import com.lanretix.market.exception.RuntimePermissionException;
import com.lanretix.market.util.ApiDifferencesUtil;
import com.lanretix.market.util.KLog;
import com.lanretix.market.util.KStaticInfo;
import com.lanretix.market.xml.XLink;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * Callers read and write the public fields directly, and a change stays in memory only until a
 * matching save method is called.
 */
public class SaveData {
    /**
     * Created eagerly, so getInstance() only builds a new object after death() or update(null) has
     * cleared this reference.
     */
    private static SaveData ins = new SaveData();
    
    /**
     * Base store name: per-user stores append "_" and the ID, so ID "abc" gives "savedata_abc",
     * and deleteSaveDataFile() rebuilds that same name to find the XML file.
     */
    private final static String PREFS_NAME = "savedata";
    
    /**
     * Keys for the shared store, read and written only through the static getPrefs/putPrefs
     * helpers.
     */
    private static final String KEY_DEVICE_UNIQ_INFO = "deivceUniqInfo";
    private static final String KEY_KSL_INITIALIZED = "kslInitialized";
    
    /**
     * The string values are the keys stored on disk, so renaming one leaves values already saved
     * under the old key unreadable.
     */
    private static final String PARAM_MAC_ADDRESS              = "macAddress";
    private static final String PARAM_SHOW_UPDATE_DIALOG       = "showUpdateDialog";
    private static final String PARAM_IS_DIR_CHMOD_DONE         = "isDirChmodDone";
    private static final String PARAM_CACHE_RETENTION_PERIOD   = "PARAM_CACHE_RETENTION_PERIOD";
    private static final String PARAM_LIMIT_FREE_SPACE         = "PARAM_LIMIT_FREE_SPACE";

    private static final String PARAM_INVALID_INCREMENTAL_SEARCH = "invalidIncrementalSearch ";
    private static final String PARAM_FIRST_STARTUP               = "firstStartup";

    private static final String PARAM_FIRST_STARTUP_FOR_PACK      = "firstStartupForPack"; 
    private static final String PARAM_IS_CONFIRM_NOTICEFORUSE         = "isConfirmNoticeForUse";
    private static final String PARAM_CONTROL_REQUEST_INTERVAL         = "controlRequestInterval";
    private static final String PARAM_CONTROL_REQUEST_COUNT       = "controlRequestCount";
    private static final String PARAM_PACKAPPLICATION_ADD_SET          = "packapplicationAddSet";
    private static final String PARAM_DOWNLOAD_CONFIRMATION          = "downloadConfirmation";
    private static final String PARAM_APPLOG_FLAG          = "applog_flag";
    private static final String PARAM_BU_FLAG          = "bu_flag";
    private static final String PARAM_IS_PREMIUM   = "is_premium";
    private static final String PARAM_START_TIME_OF_POSTING_LOG = "start_time_of_posting_log";
    private static final String PARAM_ESTIMATED_TIME_OF_POSTING_LOG = "estimated_time_of_posting_log";

    private static final String PARAM_APP_UPDATE_NOTIFICATION = "appUpdateNotification";
    
    /**
     * Serves as both the field's initial value and the load default, so a user with nothing saved
     * reads 1.
     */
    private static final int APP_UPDATE_NOTIFICATION_DEFAULT = 1;
    
    /**
     * Names of files in the app's private files directory, written by
     * saveAccessList()/saveSearchList() and read back by the matching load methods.
     */
    private final static String ACCESS_LIST_FILE = "access_list.csv";
    private final static String SEARCH_LIST_FILE = "search_list.csv";

    /**
     * Stored as an int under KEY_KSL_INITIALIZED, and any stored value other than 1 counts as not
     * initialized.
     */
    private static final int KSL_INITIALIZED = 1;
    private static final int KSL_NOT_INITIALIZED = 0;

    /**
     * Public so other classes can refer to the same keys that the license-period save and load
     * pairs below use.
     */
    public static final String PARAM_LICENSEAURH_CACHE_PERIOD = "PARAM_LICENSEAURH_CACHE_PERIOD";
    public static final String PARAM_CP_LICENSEAURH_CACHE_PERIOD = "PARAM_CP_LICENSEAURH_CACHE_PERIOD";
    public static final String PARAM_FOREIGN_LICENSEAUTH_PERIOD = "PARAM_FOREIGN_LICENSEAUTH_PERIOD";
    public static final String PARAM_SMARTPASS_AUTHORIZE_PERIOD = "PARAM_SMARTPASS_AUTHORIZE_PERIOD";
    public static final String PARAM_LICENSEAUTH_CACHE_KEEP_PERIOD = "PARAM_LICENSEAUTH_CACHE_KEEP_PERIOD";
    public static final String PARAM_LICENSEAUTH_CACHE_EXTEND_PERIOD = "PARAM_LICENSEAUTH_CACHE_EXTEND_PERIOD";
    public static final String PARAM_BU_AUTH_TIME = "PARAM_BU_AUTH_TIME";

    /**
     * Process-wide caches shared by every instance, and an empty value is treated as not cached
     * and is read from the shared store again.
     */
    private static String sMacAddress = null;
    private static String sDeviceUniqInfo = null;
    /**
     * Static, so loading it through any instance updates the value that every caller of
     * isInitializedKsl() sees.
     */
    private static int ksl_Initialized = KSL_NOT_INITIALIZED;
    
    /**
     * インクリメンタルサーチのON/OFF<br>
     * ON:0 OFF:1
     */
    public int invalidIncrementalSearch = 1;
    
    /**
     * インストール時のマーケット使用認可画面表示フラグ<br>
     */
    public boolean showUpdateDialog = true;
    
    /**
     * ブックマークとコントロールリンク保存用
     */
    public List<XLink> accessList = null;
    
    /**
     * 検索履歴保存用
     */
    public List<String> searchList = null;
    
    /**
     * 認可を取得済みかどうかを判定する
     */
    public boolean isConfirmNoticeForUse = false;

    /**
     * 通知の判定間隔
     */
    public long controlRequestInterval = 10;
    
    /**
     * 通知の表示回数
     */
    public int controlRequestCount = 10;
    
    /**
     * パケット・アプリ/アップデート専用機能を使用する
     */
    public int packapplicationAddSet = 0;
    
    /**
     * ダウンロード確認ダイアログを表示するかどうかを判定する
     */
    public int downloadConfirmation = 0;

    /**
     * 初回起動かどうか
     */
    public boolean firstStartup = true;

    /**
     * パック向けの初回起動かどうか
     */
    public boolean firstStartupForPack = true;
    
    /**
     * ログ取得フラグ(初期値=9)
     */
    public String applog_flag = "9";
    
    /**
     * バックアップリストア可否フラグ
     */
    public String bu_flag = "99";
    
    /**
     * プレミア会員フラグ
     */
    public boolean isPremium = false;

    /**
     * 一括ログの配信開始時刻
     */
    public String startTimeOfPostingLog = "";

    /**
     * 端末からの次回アクセス予定時刻
     */
    public String estimatedTimeOfPostingLog = "";
    
    /**
     * 保存領域のアクセス権付与処理を行ったかどうかを判定する
     */
    public boolean isDirChmodDone = false;

    /**
     * アプリ更新の通知設定値
     */
    public int appUpdateNotification = APP_UPDATE_NOTIFICATION_DEFAULT; 
    
    /**
     * キャッシュの保存期間
     */
    public int cacheRetentionPeriod = 0; 
    
    /**
     * キャッシュの保存容量
     */
    public int limitFreeSpace = 0; 

    /**
    * CPライセンス認証のキャッシュ保持期間
    */
    public String cpLicenseauthCachePeriod = null;

    /**
    * スマートパス認証/OIDライセンス認証のキャッシュ保持期間
    */
    public String licenseauthCachePeriod = null;

    /**
    * 海外OIDライセンス認証のキャッシュ保持期間
    */
    public String foreignLicenseauthPeriod = null;

    /**
     * スマートパス認可のキャッシュ保持期間
     */
    public String smartpassAuthorizePeriod = null;

    /**
     * ライセンス認証のキャッシュ維持期間
     */
    public String licenseauthCacheKeepPeriod = null;

    /**
     * ライセンス認証のキャッシュ延長期間
     */
    public String licenseauthCacheExtendPeriod = null;

    /**
     * au one サインイン状態
     */
    public String apassStatusOrg = null;

    /**
     * バックアップ認証時刻
     */
    public String buAuthTime = null;

    /**
     * Private, so instances come only from getInstance() or from the static read methods, which
     * build separate objects not shared through getInstance().
     */
    private SaveData(){
    }

    /**
     * Returns the shared instance, creating one under a class lock if it has been cleared, and
     * repeated calls return the same object until death() or update() replaces it.
     */
    public static SaveData getInstance(){
        if(ins == null){
            synchronized(SaveData.class){
                if(ins == null){
                    ins = new SaveData();
                }
            }
        }
        return ins;
    }
    
    /**
     * Drops the shared instance without saving it, so the next getInstance() gives a fresh object
     * holding only field defaults until load() is called on it.
     */
    public static void death(){
        ins = null;
    }
    
    /**
     * Replaces the shared instance with the argument no matter which instance the call is made on,
     * for example with an object returned by readSaveDataFromFile().
     */
    public void update(SaveData in){
        ins = in;
    }
    
    /**
     * The per-user store name depends on the ID at call time, so the protected data must already
     * be loaded, or the values land in the store of whatever ID is current.
     */
    public void save(Context context){
        
        SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME + "_" + ProtectedDataManager.getInstance().getAuOneId(), Context.MODE_PRIVATE);
        SharedPreferences.Editor ed = prefs.edit();
        /**
         * インクリメンタルサーチのON/OFF<br>
         * ON:0 OFF:1
         */
        ed.putInt(PARAM_INVALID_INCREMENTAL_SEARCH, this.invalidIncrementalSearch);
        
        ed.putBoolean(PARAM_IS_CONFIRM_NOTICEFORUSE, this.isConfirmNoticeForUse);
        ed.putLong(PARAM_CONTROL_REQUEST_INTERVAL, this.controlRequestInterval);
        ed.putInt(PARAM_CONTROL_REQUEST_COUNT, this.controlRequestCount);
        ed.putInt(PARAM_PACKAPPLICATION_ADD_SET, this.packapplicationAddSet);
        ed.putInt(PARAM_DOWNLOAD_CONFIRMATION, this.downloadConfirmation);
        
        ed.putBoolean(PARAM_FIRST_STARTUP, this.firstStartup);
        
        ed.putBoolean(PARAM_FIRST_STARTUP_FOR_PACK, this.firstStartupForPack);
        ed.putString(PARAM_APPLOG_FLAG, this.applog_flag);
        ed.putString(PARAM_BU_FLAG, this.bu_flag);
        
        ed.putBoolean(PARAM_IS_PREMIUM, this.isPremium);
        ed.putString(PARAM_START_TIME_OF_POSTING_LOG, this.startTimeOfPostingLog);
        ed.putString(PARAM_ESTIMATED_TIME_OF_POSTING_LOG, this.estimatedTimeOfPostingLog);

        ed.putInt(PARAM_APP_UPDATE_NOTIFICATION, this.appUpdateNotification);

        ed.putString(PARAM_BU_AUTH_TIME, this.buAuthTime);

        // commit() writes synchronously, before the shared-store flag and the access list file
        // below are written.
        ed.commit();
        
        // These two go elsewhere: the dialog flag goes to the shared "savedata" store and the
        // bookmarks go to access_list.csv, while the search list is not written here and needs
        // saveSearchList().
        saveShowUpdateDialog(context);
        saveAccessList(context);
    }
    
    /**
     * Rewrites access_list.csv in full, one "id,url" line per entry, and a null list leaves the
     * existing file untouched while an empty list leaves it empty.
     */
    public void saveAccessList(Context context){
        if(accessList == null){
            return;
        }
        PrintWriter pw = null;
        try{
            
            // MODE_PRIVATE without the append flag replaces the previous contents.
            FileOutputStream f = context.openFileOutput(ACCESS_LIST_FILE, Context.MODE_PRIVATE);
            
            pw = new PrintWriter(new OutputStreamWriter(f, "UTF-8"));
            
            // No escaping is done, so an id or URL containing a comma or line break is not read
            // back as the same entry by loadAccessList().
            for(XLink link : accessList){
                pw.append(link.link_id + "," + link.link_url + "\n");
            }
            
        } catch(FileNotFoundException e){
            
        } catch(UnsupportedEncodingException e){
            
        } finally{
            
            // Closing the PrintWriter flushes the buffered text, and when opening fails pw stays
            // null and nothing is written.
            if(pw != null){
                pw.close();
            }
        }
    }
    
    /**
     * Rewrites search_list.csv with one search term per line, and as in saveAccessList() a null
     * list means no write, while a term containing a newline comes back as two entries.
     */
    public void saveSearchList(Context context){
        if(searchList == null){
            return;
        }
        PrintWriter pw = null;
        try{
            
            FileOutputStream f = context.openFileOutput(SEARCH_LIST_FILE, Context.MODE_PRIVATE);
            pw = new PrintWriter(new OutputStreamWriter(f, "UTF-8"));
            
            for(String value : searchList){
                pw.append(value + "\n");
            }
            
        } catch(FileNotFoundException e){
            
        } catch(UnsupportedEncodingException e){
            
        } finally{
            
            if(pw != null){
                pw.close();
            }
        }
        
    }
    
    /**
     * データの読み込み<br>
     * @param context
     */
    public void load(Context context){
        // Individual data goes first because it settles which ID is current, and that ID names the
        // per-user store; the common data uses only the shared store and the files.
        loadIndividualData(context);
        loadCommonData(context);
        
        // デバッグ時にデータをログに出力する
        if(KStaticInfo.isDebuggable()){
            // The logged values come from the shared instance returned by getInstance(), not from
            // this object.
            putLogSaveData();
        }
    }

    /**
     * Decides whether the stored customer is still usable, loads the protected data, then reads
     * every per-user preference into the fields.
     */
    public void loadIndividualData(Context context){
        
        /* 起動対象のお客様情報が有効かチェックする */
        ProtectedDataManager manager = ProtectedDataManager.getInstance();
        boolean isValid = false;
        int deviceAuthType = manager.getDeviceAuthType(context);
        
        // DEV_TYPE_OLD_AST is valid when an alias ID exists, DEV_TYPE_NEW_AST is valid when at
        // least one account is counted, and a RuntimePermissionException counts as invalid; any
        // other type is accepted.
        switch(deviceAuthType){

            case ProtectedDataManager.DEV_TYPE_OLD_AST:
                isValid = !TextUtils.isEmpty(manager.getAliasAuOneId(context));
                break;
                
            case ProtectedDataManager.DEV_TYPE_NEW_AST:
                try{
                    isValid = (AuOneTokenAccessWrapper.getAccountCount(context) > 0) ? true : false;
                }
                catch(RuntimePermissionException e){
                    isValid = false;
                }
                break;
                
            default:
                isValid = true;
                break;
        }
        
        // Passing null to SaveId happens before loadProtectedData() below, so the load that
        // follows sees the result of this call.
        if (!isValid) {
            try {
                manager.SaveId(context, null);
            }
            catch (CriticalException e) {
                e.printStackTrace();
            }
        }
        
        /* お客様情報を読み込む */
        try {
            // A CriticalException is only printed, so loading goes on with whatever ID
            // getAuOneId() then returns.
            ProtectedDataManager.getInstance().loadProtectedData(context);
        }
        catch (CriticalException e) {
            e.printStackTrace();
        }
        
        SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME + "_" + ProtectedDataManager.getInstance().getAuOneId(), Context.MODE_PRIVATE);
        
        // A missing key reads as true, so a user without saved data is treated as a first start.
        this.firstStartup = prefs.getBoolean(PARAM_FIRST_STARTUP, true);
        
        // On a first start the stored search setting is ignored and set to 1 (OFF), and
        // firstStartup is cleared in memory only, reaching storage on the next save().
        if(this.firstStartup){
            this.invalidIncrementalSearch = 1;
            this.firstStartup = false;
        }
        else{
            this.invalidIncrementalSearch = prefs.getInt(PARAM_INVALID_INCREMENTAL_SEARCH, 1);
        }
        
        this.isConfirmNoticeForUse = prefs.getBoolean(PARAM_IS_CONFIRM_NOTICEFORUSE, false);
        // These two defaults are the fields' current values, 10 and 10 on a fresh instance, so a
        // missing key keeps whatever the object already held.
        this.controlRequestInterval = prefs.getLong(PARAM_CONTROL_REQUEST_INTERVAL, this.controlRequestInterval);
        this.controlRequestCount = prefs.getInt(PARAM_CONTROL_REQUEST_COUNT, this.controlRequestCount);
        this.packapplicationAddSet = prefs.getInt(PARAM_PACKAPPLICATION_ADD_SET, 0);
        this.downloadConfirmation = prefs.getInt(PARAM_DOWNLOAD_CONFIRMATION, 0);
        this.applog_flag = prefs.getString(PARAM_APPLOG_FLAG, "9");
        this.bu_flag = prefs.getString(PARAM_BU_FLAG, "99");
        this.startTimeOfPostingLog = prefs.getString(PARAM_START_TIME_OF_POSTING_LOG, "");
        this.estimatedTimeOfPostingLog = prefs.getString(PARAM_ESTIMATED_TIME_OF_POSTING_LOG, "");
        this.appUpdateNotification = prefs.getInt(PARAM_APP_UPDATE_NOTIFICATION, APP_UPDATE_NOTIFICATION_DEFAULT);
        // Defaults to "" here although the field starts as null, so after a load a backup time
        // that was never saved reads as empty rather than null.
        this.buAuthTime = prefs.getString(PARAM_BU_AUTH_TIME, "");
    }

    /**
     * Reads the device-wide values, and a null context returns at once, leaving every field at its
     * previous value.
     */
    public void loadCommonData(Context context){
        if(context == null){
            return;
        }

        // Fills the static MAC cache as a side effect, and the return value is not used.
        getMacAddress(context);
        loadShowUpdateDialog(context);
        loadAccessList(context);
        loadSearchList(context);
        loadChmodDone(context);
        loadKslInitialized(context);
        
        loadCacheRetentionPeriod(context);
        loadLimitFreeSpace(context);

        loadCpLicenseauthCachePeriod(context);
        loadLicenseauthCachePeriod(context);
        loadForeignLicenseauthPeriod(context);
        loadSmartpassAuthorizePeriod(context);
        loadLicenseauthCacheKeepPeriod(context);
        loadLicenseauthCacheExtendPeriod(context);
    }
    
    /**
     * Builds a new list and assigns it only after the whole file has been read, so a missing or
     * unreadable file leaves accessList as it was, which is null on a fresh instance.
     */
    private void loadAccessList(Context context){
        
        List<XLink> list = new ArrayList<XLink>();
        
        BufferedReader br = null;
        try{
            
            FileInputStream f = context.openFileInput(ACCESS_LIST_FILE);
            
            br = new BufferedReader(new InputStreamReader(f, "UTF-8"));
            String buf = "";
            while( (buf = br.readLine()) != null){
                String[] strs = buf.split(",");
                if(strs.length == 2){
                    XLink link = new XLink();
                    link.link_id = strs[0];
                    link.link_url = strs[1];
                    list.add(link);
                }
            }
            
            accessList = list;
            
        } catch(FileNotFoundException e){
            
        } catch(Exception e){
            
        } finally{
            
            if(br != null){
                try {
                    br.close();
                } catch (IOException e) {
                    
                }
            }
        }
    }
    
    /**
     * Follows the same pattern as loadAccessList(): every line, empty ones included, becomes one
     * entry, and searchList is replaced only when reading finishes without an exception.
     */
    private void loadSearchList(Context context){
        
        List<String> list = new ArrayList<String>();
        
        BufferedReader br = null;
        try{
            FileInputStream f = context.openFileInput(SEARCH_LIST_FILE);
            
            br = new BufferedReader(new InputStreamReader(f, "UTF-8"));
            
            String buf = "";
            while( (buf = br.readLine()) != null){
                list.add(buf);
            }
            
            searchList = list;
            
        } catch(FileNotFoundException e){

        } catch(Exception e){
            
        } finally{
        
            if(br != null){
                try {
                    br.close();
                } catch (IOException e) {
                }
            }
        }
    }
    

    
    /**
     * Writes the shared instance, so values changed on another instance reach disk only if that
     * instance is first installed with update().
     */
    public static void saveDatasToFile(Context context) throws Resources.NotFoundException, AppException{
        SaveData.getInstance().save(context);
    }
    
    /**
     * 保存データを読み込む<br>
     * @param context
     * @return 読み込んだ保存データ
     * @throws Resources.NotFoundException
     * @throws AppException
     */
    public static SaveData readSaveDataFromFile(Context context) throws Resources.NotFoundException, AppException{
        // Returns a new instance that getInstance() does not see until the caller passes it to
        // update().
        SaveData saveDatas = new SaveData();
        saveDatas.load(context);
        return saveDatas;
    }
    
    /**
     * The returned object holds only device-wide values, and its per-user fields keep their class
     * defaults.
     */
    public static SaveData readSaveDataFromCommonDataFile(Context context) throws Resources.NotFoundException, AppException{
        SaveData saveDatas = new SaveData();
        saveDatas.loadCommonData(context);
        return saveDatas;
    }

    /**
     * データ保存ファイルを削除する。<br>
     * @param context
     * @return Falseの場合削除失敗 Trueの場合削除成功<br>
     */
    public static boolean deleteSaveDataFile(Context context, String id)
    {
        // Looks up the app's data directory by package name to find where SharedPreferences keeps
        // its XML files.
        PackageManager pm = context.getPackageManager();
        ApplicationInfo appInfo = null;
        try {
            appInfo = ApiDifferencesUtil.changeGetApplicationInfo(pm, "com.lanretix.market", 0);
        }
        catch (PackageManager.NameNotFoundException e) {
        }
        // For id "abc" the path is dataDir + "/shared_prefs/savedata_abc.xml", the file behind the
        // per-user store that save() writes; File.delete() returns false when the file does not
        // exist or cannot be removed.
        String fullpath = appInfo.dataDir + "/shared_prefs/" + PREFS_NAME + "_" + id + ".xml";
        
        File f = new File(fullpath);
        if (f.delete()) {
            return true;
        }
        else {
            return false;
        }
    }
    
    /**
     * Returns the cached address if it is non-empty, otherwise reads the shared store, so a stored
     * empty value means every call reads the store again; with a null context and no cache it
     * returns "".
     */
    public static String getMacAddress(Context context) {
        if(!TextUtils.isEmpty(sMacAddress)) return sMacAddress;
        if(context == null) return "";
        
        sMacAddress = getPrefsString(context, PARAM_MAC_ADDRESS, "");
        return sMacAddress;
    }
    
    /**
     * Empty or null input is ignored, so through this method the cache and the stored value can be
     * set but never cleared.
     */
    public static void setMacAddress(Context context, String in) {
        if(context == null) return;
        if(TextUtils.isEmpty(in)) return;
        
        sMacAddress = in;
        putPrefsString(context, PARAM_MAC_ADDRESS, sMacAddress);
    }
    
    /**
     * Caches the same way as getMacAddress(), but a null context with no cache returns null
     * instead of "".
     */
    public static String getDeviceUniqueInfo(Context context) {
        if(!TextUtils.isEmpty(sDeviceUniqInfo)) return sDeviceUniqInfo;
        if(context == null) return null;
        
        sDeviceUniqInfo = getPrefsString(context, KEY_DEVICE_UNIQ_INFO, "");
        return sDeviceUniqInfo;
    }
    
    public static void setDeviceUniqueInfo(Context context, String info) {
        if(context == null) return;
        if(TextUtils.isEmpty(info)) return;
        
        sDeviceUniqInfo = info;
        putPrefsString(context, KEY_DEVICE_UNIQ_INFO, sDeviceUniqInfo);
    }
    
    /**
     * Rereads the flag from the shared store on every call, so a value written by
     * setInitializedKsl() is seen even through another instance.
     */
    public static boolean isInitializedKsl(Context context) {
        if(context == null) return false;
        
        SaveData.getInstance().loadKslInitialized(context);
        return (KSL_INITIALIZED == ksl_Initialized) ? true : false;
    }
    
    /**
     * Sets the static flag and stores 1, and no shown code ever stores 0 again.
     */
    public static void setInitializedKsl(Context context) {
        if(context == null) return;
        
        ksl_Initialized = KSL_INITIALIZED;
        saveKslInitialized(context);
    }
    
    /**
     * These four helpers always use the unsuffixed "savedata" store, so the values they handle are
     * shared by every user of the device.
     */
    private static String getPrefsString(Context context, String key, String def_value) {
        SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        return prefs.getString(key, def_value);
    }
    
    private static int getPrefsInt(Context context, String key, int def_value) {
        SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        return prefs.getInt(key, def_value);
    }
    
    /**
     * commit() writes synchronously, and its boolean result is not checked.
     */
    private static void putPrefsString(Context context, String key, String value) {
        SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        SharedPreferences.Editor ed = prefs.edit();
        ed.putString(key, value);
        ed.commit();
    }
    
    private static void putPrefsInt(Context context, String key, int value) {
        SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        SharedPreferences.Editor ed = prefs.edit();
        ed.putInt(key, value);
        ed.commit();
    }
    
    /**
     * 保存領域のアクセス権付与処理を行ったことを保存する
     * @param context
     */
    public void saveChmodDone(Context context) {
        // Only ever records true in the shared store, and no shown code stores false for this key.
        if(context == null) return;
        
        this.isDirChmodDone = true;
        
        SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        SharedPreferences.Editor ed = prefs.edit();
        ed.putBoolean(PARAM_IS_DIR_CHMOD_DONE, this.isDirChmodDone);
        ed.commit();
    }
    
    private void loadChmodDone(Context context) {
        if(context == null) return;
        
        SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        this.isDirChmodDone = prefs.getBoolean(PARAM_IS_DIR_CHMOD_DONE, false);
    }
    
    /**
     * A missing key defaults to true, so the flag stays on until saveShowUpdateDialog() stores
     * false.
     */
    private void loadShowUpdateDialog(Context context){
        if(context == null) return;
        SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        
        this.showUpdateDialog = prefs.getBoolean(PARAM_SHOW_UPDATE_DIALOG, true);
    }

    /**
     * インストール時のマーケット使用認可画面表示フラグ保存<br>
     */
    public void saveShowUpdateDialog(Context context){
        // Writes to the shared store rather than the per-user one, so the flag applies to every
        // user of the device.
        SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        SharedPreferences.Editor ed = prefs.edit();
        ed.putBoolean(PARAM_SHOW_UPDATE_DIALOG, this.showUpdateDialog);
        ed.commit();
    }
    
    /**
     * ログ取得フラグ保存
     * @param context
     */
    public void saveAppLogFlag(Context context){
        // Like the other single-value savers below, this writes one key of the per-user store and
        // leaves the other per-user values on disk as they are.
        SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME + "_" + ProtectedDataManager.getInstance().getAuOneId(), Context.MODE_PRIVATE);
        SharedPreferences.Editor ed = prefs.edit();
        ed.putString(PARAM_APPLOG_FLAG, this.applog_flag);
        ed.commit();
    }

    
    /**
     * バックアップリストア可否フラグ保存
     * @param context
     */
    public void saveBuFlag(Context context){
        SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME + "_" + ProtectedDataManager.getInstance().getAuOneId(), Context.MODE_PRIVATE);
        SharedPreferences.Editor ed = prefs.edit();
        ed.putString(PARAM_BU_FLAG, this.bu_flag);
        ed.commit();
    }
    
    /**
     * プレミア会員フラグ保存
     * @param context
     */
    public void saveIsPremium(Context context){
        SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME + "_" + ProtectedDataManager.getInstance().getAuOneId(), Context.MODE_PRIVATE);
        SharedPreferences.Editor ed = prefs.edit();
        ed.putBoolean(PARAM_IS_PREMIUM, this.isPremium);
        ed.commit();
    }

    /**
     * au one サインイン状態からバックアップリストア可否フラグを保存する<br>
     * 状態が"0"の場合は保存しない
     * @param context
     */
    public void saveApassStatusOrg(Context context){
        // Status "0" writes nothing, "1" stores bu_flag "1", and any other value, null included,
        // stores "9"; the bu_flag field is unchanged, so a later save() overwrites the stored
        // value with the field.
        if(String.valueOf(0).equals(this.apassStatusOrg)) return;

        SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME + "_" + ProtectedDataManager.getInstance().getAuOneId(), Context.MODE_PRIVATE);
        SharedPreferences.Editor ed = prefs.edit();
        ed.putString(PARAM_BU_FLAG, (String.valueOf(1).equals(this.apassStatusOrg)) ? "1" : "9");
        ed.commit();
    }
    
    public void saveBuAuthTime(Context context){
        SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME + "_" + ProtectedDataManager.getInstance().getAuOneId(), Context.MODE_PRIVATE);
        SharedPreferences.Editor ed = prefs.edit();
        ed.putString(PARAM_BU_AUTH_TIME, this.buAuthTime);
        ed.commit();
    }
    
    /**
     * Writes the static field, so when isInitializedKsl() calls this through getInstance() the
     * refreshed value is seen by every caller.
     */
    private void loadKslInitialized(Context context) {
        if(context == null) return;
        
        ksl_Initialized = getPrefsInt(context, KEY_KSL_INITIALIZED, KSL_NOT_INITIALIZED);
    }
    
    /**
     * Always stores KSL_INITIALIZED, whatever the static field holds.
     */
    private static void saveKslInitialized(Context context) {
        if(context == null) return;
        
        putPrefsInt(context, KEY_KSL_INITIALIZED, KSL_INITIALIZED);
    }
    
    /**
     * キャッシュの保存期間をファイルに保存
     * @param context
     */
    public void saveCacheRetentionPeriod(Context context) {
        // Cache settings are ints in the shared store, and their loaders read 0 for a key that was
        // never saved.
        if(context == null) return;
        
        putPrefsInt(context, PARAM_CACHE_RETENTION_PERIOD, this.cacheRetentionPeriod);
    }
    
    private void loadCacheRetentionPeriod(Context context){
        if(context == null) return;
        
        cacheRetentionPeriod = getPrefsInt(context, PARAM_CACHE_RETENTION_PERIOD, 0);
    }

    /**
     * キャッシュの保存容量をファイルに保存
     * @param context
     */
    public void saveLimitFreeSpace(Context context) {
        if(context == null) return;
        
        putPrefsInt(context, PARAM_LIMIT_FREE_SPACE, this.limitFreeSpace);
    }
    
    private void loadLimitFreeSpace(Context context){
        if(context == null) return;
        
        limitFreeSpace = getPrefsInt(context, PARAM_LIMIT_FREE_SPACE, 0);
    }

    /**
     * CPライセンス認証のキャッシュ保持期間<br>
     * @param context
     * 
     */
    public void saveCpLicenseauthCachePeriod(Context context){
        // License periods are strings in the shared store, and their loaders return null for a key
        // that was never saved.
        if(context == null) return;
        
        putPrefsString(context, PARAM_CP_LICENSEAURH_CACHE_PERIOD, this.cpLicenseauthCachePeriod);
    }
    
    private void loadCpLicenseauthCachePeriod(Context context){
        if(context == null) return;
        
        cpLicenseauthCachePeriod = getPrefsString(context, PARAM_CP_LICENSEAURH_CACHE_PERIOD, null);
    }
    
    /**
     * スマートパス認証/OIDライセンス認証のキャッシュ保持期間<br>
     * @param context
     * 
     */
    public void saveLicenseauthCachePeriod(Context context){
        if(context == null) return;
        
        putPrefsString(context, PARAM_LICENSEAURH_CACHE_PERIOD, this.licenseauthCachePeriod);
    }
    
    private void loadLicenseauthCachePeriod(Context context){
        if(context == null) return;
        
        licenseauthCachePeriod = getPrefsString(context, PARAM_LICENSEAURH_CACHE_PERIOD, null);
    }

    /**
     * 海外OIDライセンス認証で認可有効期間<br>
     * @param context
     * 
     */
    public void saveForeignLicenseauthPeriod(Context context){
        if(context == null) return;
        
        putPrefsString(context, PARAM_FOREIGN_LICENSEAUTH_PERIOD, this.foreignLicenseauthPeriod);
    }
    
    private void loadForeignLicenseauthPeriod(Context context){
        if(context == null) return;
        
        foreignLicenseauthPeriod = getPrefsString(context, PARAM_FOREIGN_LICENSEAUTH_PERIOD, null);
    }

    /**
     * スマートパスライセンス認可の認可有効期間<br>
     * @param context
     * 
     */
    public void saveSmartpassAuthorizePeriod(Context context){
        if(context == null) return;
        
        putPrefsString(context, PARAM_SMARTPASS_AUTHORIZE_PERIOD, this.smartpassAuthorizePeriod);
    }
    
    private void loadSmartpassAuthorizePeriod(Context context){
        if(context == null) return;
        
        smartpassAuthorizePeriod = getPrefsString(context, PARAM_SMARTPASS_AUTHORIZE_PERIOD, null);
    }

    /**
     * ライセンス認証のキャッシュ維持期間
     * @param context
     */
    public void saveLicenseauthCacheKeepPeriod(Context context){
        if(context == null) return;
        
        putPrefsString(context, PARAM_LICENSEAUTH_CACHE_KEEP_PERIOD, this.licenseauthCacheKeepPeriod);
    }
    
    private void loadLicenseauthCacheKeepPeriod(Context context){
        if(context == null) return;
        
        licenseauthCacheKeepPeriod = getPrefsString(context, PARAM_LICENSEAUTH_CACHE_KEEP_PERIOD, null);
    }

    /**
     * ライセンス認証のキャッシュ延長期間
     * @param context
     */
    public void saveLicenseauthCacheExtendPeriod(Context context){
        if(context == null) return;
        
        putPrefsString(context, PARAM_LICENSEAUTH_CACHE_EXTEND_PERIOD, this.licenseauthCacheExtendPeriod);
    }
    
    private void loadLicenseauthCacheExtendPeriod(Context context){
        if(context == null) return;
        
        licenseauthCacheExtendPeriod = getPrefsString(context, PARAM_LICENSEAUTH_CACHE_EXTEND_PERIOD, null);
    }
    

    /**
     * デバッグ時にSaveDataの中身をログに出力する
     */
    private void putLogSaveData() {

        // Every line uses the tag "LOAD_SAVE_DATA", and this method runs only from load() when
        // KStaticInfo.isDebuggable() is true.
        KLog.d("LOAD_SAVE_DATA", "putLogSaveData START");

        SaveData saveData = SaveData.getInstance();

        KLog.d("LOAD_SAVE_DATA", "saveData.firstStartup:" + String.valueOf(saveData.firstStartup));
        KLog.d("LOAD_SAVE_DATA", "saveData.invalidIncrementalSearch:" + String.valueOf(saveData.invalidIncrementalSearch));
        KLog.d("LOAD_SAVE_DATA", "saveData.isConfirmNoticeForUse:" + String.valueOf(saveData.isConfirmNoticeForUse));
        KLog.d("LOAD_SAVE_DATA", "saveData.controlRequestInterval:" + String.valueOf(saveData.controlRequestInterval));
        KLog.d("LOAD_SAVE_DATA", "saveData.controlRequestCount:" + String.valueOf(saveData.controlRequestCount));
        KLog.d("LOAD_SAVE_DATA", "saveData.packapplicationAddSet:" + String.valueOf(saveData.packapplicationAddSet));
        KLog.d("LOAD_SAVE_DATA", "saveData.downloadConfirmation:" + String.valueOf(saveData.downloadConfirmation));

        KLog.d("LOAD_SAVE_DATA", "saveData.applog_flag:" + saveData.applog_flag);
        KLog.d("LOAD_SAVE_DATA", "saveData.bu_flag:" + saveData.bu_flag);
        KLog.d("LOAD_SAVE_DATA", "saveData.startTimeOfPostingLog:" + saveData.startTimeOfPostingLog);
        KLog.d("LOAD_SAVE_DATA", "saveData.estimatedTimeOfPostingLog:" + saveData.estimatedTimeOfPostingLog);
        KLog.d("LOAD_SAVE_DATA", "saveData.appUpdateNotification:" + String.valueOf(saveData.appUpdateNotification));

        // Static values are printed as they stand, so the MAC address and KSL flag show the
        // process-wide caches.
        KLog.d("LOAD_SAVE_DATA", "saveData.sMacAddress:" + SaveData.sMacAddress);
        KLog.d("LOAD_SAVE_DATA", "saveData.showUpdateDialog:" + String.valueOf(saveData.showUpdateDialog));

        if(saveData.accessList == null){
            KLog.d("LOAD_SAVE_DATA", "saveData.accessList:null");
        }
        else {
            KLog.d("LOAD_SAVE_DATA", "saveData.accessList start");
            // Each list entry is logged on its own line between start and end markers, and a null
            // list logs a single "null" line instead.
            Iterator<XLink> iter = saveData.accessList.iterator();
            XLink link = null;
            while(iter.hasNext()){
                link = iter.next();
                KLog.d("LOAD_SAVE_DATA", "id:" + link.link_id + " link_url:" + link.link_url);
            }
            KLog.d("LOAD_SAVE_DATA", "saveData.accessList end");
        }
        if(saveData.searchList == null){
            KLog.d("LOAD_SAVE_DATA", "saveData.searchList:null");
        }
        else {
            KLog.d("LOAD_SAVE_DATA", "saveData.searchList start");
            Iterator<String> iter = saveData.searchList.iterator();
            String search = null;
            while(iter.hasNext()){
                search = iter.next();
                KLog.d("LOAD_SAVE_DATA", search);
            }
            KLog.d("LOAD_SAVE_DATA", "saveData.searchList end");
        }

        KLog.d("LOAD_SAVE_DATA", "saveData.isDirChmodDone:" + String.valueOf(saveData.isDirChmodDone));
        KLog.d("LOAD_SAVE_DATA", "saveData.ksl_Initialized:" + String.valueOf(ksl_Initialized));
        KLog.d("LOAD_SAVE_DATA", "saveData.cacheRetentionPeriod:" + String.valueOf(saveData.cacheRetentionPeriod));
        KLog.d("LOAD_SAVE_DATA", "saveData.limitFreeSpace:" + String.valueOf(saveData.limitFreeSpace));
        KLog.d("LOAD_SAVE_DATA", "saveData.cpLicenseauthCachePeriod:" + saveData.cpLicenseauthCachePeriod);
        KLog.d("LOAD_SAVE_DATA", "saveData.licenseauthCachePeriod:" + saveData.licenseauthCachePeriod);
        KLog.d("LOAD_SAVE_DATA", "saveData.foreignLicenseauthPeriod:" + saveData.foreignLicenseauthPeriod);
        KLog.d("LOAD_SAVE_DATA", "saveData.smatpassAuthorizePeriod:" + saveData.smartpassAuthorizePeriod);

        KLog.d("LOAD_SAVE_DATA", "saveData.licenseauthCacheKeepPeriod:" + saveData.licenseauthCacheKeepPeriod);
        KLog.d("LOAD_SAVE_DATA", "saveData.licenseauthCacheExtendPeriod:" + saveData.licenseauthCacheExtendPeriod);
        KLog.d("LOAD_SAVE_DATA", "putLogSaveData END");

    }
}
