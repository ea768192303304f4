/*
 * Keeps a private XML file for each auID that holds two app lists, downloaded apps and shortcut
 * apps, plus a highest-read page count and a creation date; each list also carries a fetched flag
 * and an all-checked flag. readXml parses the file into the shared mRootParam tree through
 * openReadParameter and closeReadParameter. The set* methods rebuild parts of that tree from
 * ApplicationInfo lists, and writeXml serializes the whole tree back, replacing the file. The
 * public write, update, is* and validation methods re-read the file first, but the getters, the
 * flag writers and the delete*Applications methods use whatever tree the last read left. So one of
 * the reading methods must run first with the same auID.
 */
package com.lanretix.market.easysetting;

import android.content.Context;
import android.text.TextUtils;
import android.util.Xml;

import com.lanretix.market.data.ApplicationInfo;
import com.lanretix.market.util.KLog;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlSerializer;

/**
 * イージーセッティングで使用する端末からアンインストールしたアプリのバックアップを取得するためのXMLファイルを作成する。
 * シングルトン。getInstanceから直接インスタンスを取得する。
 */
public class EasySettingXmlAccess {

    /* 定数 */
    /** 呼び出し元：ダウンロード対象アプリ選択画面 */
    public static final int CD_ACTIVITY_DOWNLOAD_RESTORE_APP_SELECTION_ACTIVITY = 1;
    /** 呼び出し元：ショートカットアプリ一覧 */
    public static final int CD_ACTIVITY_SHORTCUT_APP_LIST = 2;

    /** XMLファイル用ロケーション定数 */
    private static final String FILE_NAME = "easysetting_dlapp";

    /** ログ用TAG */
    private static final String TAG = "EasySettingXmlAccess";

    /* 各種タグ */
    /** ルート */
    private static final String XML_ROOT                          = "root";
    /** ダウンロード済みアプリ一覧 */
    private static final String XML_DOWNLOADED_APPLICATIONS       = "downloaded_applications";
    /** ショートカット一覧 */
    private static final String XML_SHORTCUT_APPLICATIONS         = "shortcut_applications";
    /** ファイル書き込み日付 */
    private static final String XML_CREATE_DATE                   = "create_date";
    /** アプリ一覧取得済 */
    private static final String XML_DOWNLOAD_FLG                  = "download_flg";
    /** アプリ全選択フラグ */
    private static final String XML_ALL_CHECK_FLG                 = "all_check_flg";
    /** 参照済最大ページ数 */
    private static final String XML_MAX_READ_PAGE_DOWNLOADED_APPLICATIONS = "max_read_page_downloaded";
    /** 各端末から取得したアプリ情報 */
    private static final String XML_APPLICATION                   = "application";
    /** アプリID */
    private static final String XML_APPLICATION_ID                = "application_id";
    /** アプリ名 */
    private static final String XML_APPLICATION_NAME              = "application_name";
    /** パッケージ名 */
    private static final String XML_PACKAGE_NAME                  = "package_name";
    /** 提供先情報 */
    private static final String XML_PROVIDE_TARGET                = "provide_target";

    /** アプリ一覧取得済あり */
    private static final String XML_DOWNLOAD_FLG_TRUE             = "1";
    /** アプリ一覧取得済なし */
    private static final String XML_DOWNLOAD_FLG_FALSE            = "0";

    /** 初期化中 */
    private static final int INIT_APP                                    = 0;
    /** ダウンロード済み */
    private static final int DOWNLOADED_APP                              = 1;
    /** ショートカット用 */
    private static final int SHORTCUT_APP                                = 2;

    /**
     * ONチェック状態。
     */
    public static final boolean ON_CHECK          = true;

    /**
     * OFFチェック状態。
     */
    public static final boolean OFF_CHECK         = false;

    /* 内部クラス */
    /**ＸＭＬに格納するルートの要素を格納するクラス*/
    class RootParam {
        /**ダウンロード済みアプリ一覧*/
        private Applications downloaded_applications = null;
        /**ショートカット一覧*/
        private Applications shortcut_applications = null;
        /**参照済最大ページ数*/
        private String max_read_page_downLoaded = "0";
        /**ファイル書き込み日付*/
        private String create_date = null;
    }

    /**ＸＭＬに格納するアプリ情報を格納するクラス*/
    class Applications {
        /**アプリ一覧取得済フラグ*/
        private boolean download_flg  = false;
        /**全選択チェックフラグ*/
        private boolean all_check_flg = false;
        /**アプリに関する情報*/
        private ArrayList<EasySettingApplication> application;
    }

    /**ＸＭＬに各端末から取得したアプリ情報を格納するクラス*/
    class EasySettingApplication {
        /**
         * mergeShortcutAppInfoList uses this field as the key that decides whether a requested
         * shortcut is already stored; setApplication leaves any null field out of the XML.
         */
        private String application_id   = null;
        private String application_name = null;
        /**
         * The two remove-by-package updates match entries on this value.
         */
        private String package_name     = null;
        private String provide_target   = null;
    }

    /* メンバ変数 */
    private static EasySettingXmlAccess ins = new EasySettingXmlAccess();

    /**
     * RootParamクラスの参照。
     */
    private RootParam mRootParam = null;

    /**
     * EasySettingApplicationクラス一時保存用参照。
     */
    private EasySettingApplication mTmpXmlAppInfo = null;

    /**
     * パース状態を表す。<br>
     * 0：初期化、1：ダウンロード対象アプリ、2：ショートカットアプリ
     */
    private int mApplicationState = INIT_APP;

    /* メソッド */
    /**
     * このクラスのインスタンスを取得する。
     * @return 自分自身
     */
    public static EasySettingXmlAccess getInstance() {
        // ins is already created by its field initializer, so this branch runs only if the field
        // were null; the second check inside the lock stops two threads from each creating an
        // instance.
        if ( ins == null ) {
            synchronized ( EasySettingXmlAccess.class ) {
                if ( ins == null ) {
                    ins = new EasySettingXmlAccess();
                }
            }
        }
        return ins;
    }


    /**
     * Replaces the whole downloaded-app section with appList and saves it. The file is read first
     * so that the shortcut section, page count and creation date already on disk survive the
     * rewrite. Both flags of the new section start false.
     */
    public void writeRestoreApplicationInfo(List<ApplicationInfo> appList, Context context, String auID){
        this.readXml(context, auID);
        this.setRestoreApplicationInfo(appList);
        this.writeXml(context, auID);
    }

    /**
     * Shortcut counterpart of writeRestoreApplicationInfo; the downloaded section is read from the
     * file and written back unchanged.
     */
    public void writeShortcutApplicationInfo(List<ApplicationInfo> appList, Context context, String auID){
        this.readXml(context, auID);
        this.setShortcutApplicationInfo(appList);
        this.writeXml(context, auID);
    }

    /**
     * Adds apps to the stored shortcut list instead of replacing it: mergeShortcutAppInfoList
     * keeps every stored entry and appends the requested ones whose application ID is not yet
     * present. setShortcutApplicationInfo rebuilds the section, so its download and all-check
     * flags are reset to false even though the existing entries are kept.
     */
    public void updateShortcutApplicationInfo(List<ApplicationInfo> reqestAppList, Context context, String auID){
        this.readXml(context, auID);
        List<ApplicationInfo> mergeAppList = this.mergeShortcutAppInfoList(reqestAppList);
        this.setShortcutApplicationInfo(mergeAppList);
        this.writeXml(context, auID);
    }

    /**
     * ダウンロード済みアプリの保存データがあるかどうかの判定。
     * @param context コンテキスト
     * @param auID au ID
     * @return 保存データがあった場合はtrue、なかった場合はfalse
     */
    public boolean isDownloaded_applications(Context context, String auID){
        // Reads the file afresh, so the result reflects what is on disk; a missing file leaves
        // mRootParam null and gives false. A section that is present but has zero application
        // entries also counts as no data.
        this.readXml(context, auID);
        if(mRootParam == null){
            return false;
        }
        if( mRootParam.downloaded_applications != null
         && mRootParam.downloaded_applications.application != null
         && mRootParam.downloaded_applications.application.size() > 0 ){
            return true;
        }
        return false;
    }

    /**
     * True only if the re-read file has a shortcut section with at least one application entry.
     */
    public boolean isShortcut_applications(Context context, String auID){
        this.readXml(context, auID);
        if(mRootParam == null){
            return false;
        }
        if( mRootParam.shortcut_applications != null
         && mRootParam.shortcut_applications.application != null
         && mRootParam.shortcut_applications.application.size() > 0 ){
            return true;
        }
        return false;
    }

    /**
     * True when the re-read file holds a non-empty create_date element; TextUtils.isEmpty also
     * covers the null test.
     */
    public boolean isCreate_Date(Context context, String auID){
        this.readXml(context, auID);
        if(mRootParam == null){
            return false;
        }
        if( mRootParam.create_date != null
         && !TextUtils.isEmpty(mRootParam.create_date) ){
            return true;
        }
        return false;
    }

    /**
     * 保存データにアプリ一覧、ショートカット一覧、作成日付があるかどうかの判定を行う。
     * アプリ一覧、ショートカット一覧のいずれかと作成日付が存在すればtrue、それ以外はfalse を返す。
     * @param context コンテキスト
     * @param auID au ID
     * @return 判定結果
     */
    public boolean DownloadFileValidationCheck(Context context, String auID){
        // The file counts as valid when at least one of the two lists has entries and a creation
        // date exists. For example, a file with two shortcut apps, no downloaded section and a
        // non-empty create_date passes; the same file without create_date fails.
        this.readXml(context, auID);

        if(mRootParam == null){
            KLog.d(TAG, "no data");
            return false;
        }

        boolean isAppList = false;
        if( mRootParam.downloaded_applications != null
         && mRootParam.downloaded_applications.application != null
         && mRootParam.downloaded_applications.application.size() > 0 ){
            KLog.d(TAG, "isDownloaded_applications true");
            isAppList = true;
        }

        boolean isShortcutList = false;
        if( mRootParam.shortcut_applications != null
         && mRootParam.shortcut_applications.application != null
         && mRootParam.shortcut_applications.application.size() > 0 ){
            KLog.d(TAG, "isShortcut_applications true");
            isShortcutList = true;
        }

        boolean isCreateDate = false;
        if( mRootParam.create_date != null
         && !TextUtils.isEmpty(mRootParam.create_date) ){
            KLog.d(TAG, "isCreate_date true");
            isCreateDate = true;
        }

        if( (isAppList || isShortcutList)
         && isCreateDate ){
            KLog.d(TAG, "DownloadFileValidationCheck true");
            return true;
        }else{
            return false;
        }
    }

    /**
     * ダウンロード済みアプリのListデータ取得。
     * @return 該当するデータのList
     */
    public List<ApplicationInfo> getDownloaded_appList(){
        // Does not read the file; it converts the tree left by the last readXml or set* call, so a
        // reading method must run first with the right auID. Returns a fresh empty list when
        // nothing is loaded.
        if(mRootParam == null){
            return new ArrayList<ApplicationInfo>();
        }
        return conversionAppInfoClass(mRootParam.downloaded_applications);
    }

    /**
     * 参照済最大ページ数取得。
     * @return 参照済最大ページ数
     */
    public String getMax_read_page(){
        // Returns the stored count as text: "0" when the loaded file had no such element (the
        // RootParam default), or an empty string when nothing is loaded.
        if(mRootParam == null){
            return new String("");
        }
        return mRootParam.max_read_page_downLoaded;
    }

    /**
     * 保存データの作成日付取得。
     * @return 保存データの作成日付
     */
    public String getCreate_date(){
        // Returns null when the loaded file had no create_date element, and an empty string only
        // when nothing is loaded at all.
        if(mRootParam == null){
            return new String("");
        }
        return mRootParam.create_date;
    }

    /**
     * ショットカットに表示するアプリ一覧を取得する。
     * @return ショートカットに表示するアプリのList
     */
    public List<ApplicationInfo> getShortcut_appList(){
        // Like getDownloaded_appList, this works on the cached tree, not the file;
        // mergeShortcutAppInfoList and the remove-by-package update use it to get the stored
        // shortcut list.
        if(mRootParam == null){
            return new ArrayList<ApplicationInfo>();
        }
        return conversionAppInfoClass(mRootParam.shortcut_applications);
    }

    /**
     * XMLから取得したデータをApplicationInfoクラスのリスト型に変換する。
     * @param application Applicationsクラス
     * @return application ApplicationInfo型のList
     */
    private List<ApplicationInfo> conversionAppInfoClass( Applications application){
        // Builds new ApplicationInfo objects field by field, so changing the returned list does
        // not change the cached tree; a missing section or list gives an empty list rather than
        // null.
        List<ApplicationInfo> appPublishList = new ArrayList<ApplicationInfo>();
        ApplicationInfo appPublish;
        if(application == null || application.application == null){
            return appPublishList;
        }

        for(int  ii = 0 ; ii < application.application.size() ; ii++ ){
            appPublish = new ApplicationInfo();
            EasySettingApplication app = application.application.get(ii);
            appPublish.setApplicationId(app.application_id);
            appPublish.setApplicationName(app.application_name);
            appPublish.setPackageName(app.package_name);
            appPublish.setProvideTarget(app.provide_target);
            appPublishList.add(appPublish);
        }
        return appPublishList;
    }

    /**
     * ダウンロード済みアプリ一覧の取得可否の取得
     *
     * @return true:取得可 false:取得不可
     */
    public boolean isDownloadedApplicationsFlg() {

        // Reads the cached flag only. After a re-read the flag is false whenever the section had
        // no entries, because setDownloaded_applications writes download_flg only for a non-empty
        // list.
        if(mRootParam != null && mRootParam.downloaded_applications != null ) {
            return mRootParam.downloaded_applications.download_flg;
        }
        return false;
    }

    /**
     * ダウンロード済みアプリ一覧の全選択状態の取得
     *
     * @return true:全てチェック済 false:全てチェックされていない
     */
    public boolean isAllCheckFlgOfDownloadedApplications() {

        // setDownloaded_applications writes all_check_flg for every section that is present, so
        // this value survives a write and re-read even when the list is empty.
        if(mRootParam != null && mRootParam.downloaded_applications != null ) {
            return mRootParam.downloaded_applications.all_check_flg;
        }
        return false;
    }

    /**
     * ダウンロード済みアプリ、ショートカットアプリ一覧の取得可否フラグをtrueにして<br>
     * ＸＭＬファイルに書き込む。
     * @param context コンテキスト
     * @param auID au ID
     * @return true:書き込みを実行 false:保存データなし
     */
    public boolean writeApplicationsDownloadFlgTrue( Context context, String auID) {
        // Works on the cached tree only; with nothing loaded it writes nothing and returns false.
        // Otherwise it always rewrites the file and returns true, even when both flags were
        // already true or both sections are absent.
        if(mRootParam == null) {
            return false;
        }

        if( mRootParam.downloaded_applications != null && !mRootParam.downloaded_applications.download_flg ) {
            mRootParam.downloaded_applications.download_flg = true;
            KLog.d(TAG, "downloaded_applications.download_flg = true");
        }
        if( mRootParam.shortcut_applications != null && !mRootParam.shortcut_applications.download_flg ) {
            mRootParam.shortcut_applications.download_flg = true;
            KLog.d(TAG, "shortcut_applications.download_flg = true;");
        }
        writeXml( context, auID );

        return true;
    }

    /**
     * 対象アプリ一覧の全選択状態をON or OFFに変更し、ＸＭＬファイルに上書きする。
     * @param context コンテキスト
     * @param auID au ID
     * @param caller CD_ACTIVITY_DOWNLOAD_RESTORE_APP_SELECTION_ACTIVITY 又は
     *               CD_ACTIVITY_SHORTCUT_APP_LIST
     * @param onCheck ON_CHECK 又は OFF_CHECK
     * @return true:書き込みを実行 false:保存データなし
     */
    public boolean writeApplicationsAllCheckFlg( Context context, String auID, int caller, boolean onCheck ) {

        // Same rules as writeApplicationsDownloadFlgTrue: with no tree it returns false and writes
        // nothing. An unknown caller value changes no flag, but the file is still rewritten and
        // true is returned.
        if(mRootParam == null) {
            return false;
        }

        switch (caller) {
        case EasySettingXmlAccess.CD_ACTIVITY_DOWNLOAD_RESTORE_APP_SELECTION_ACTIVITY:
            if( mRootParam.downloaded_applications != null) {
                mRootParam.downloaded_applications.all_check_flg = onCheck;
                KLog.d(TAG, "downloaded_applications.all_check_flg = " + onCheck );
            }
            break;
        case EasySettingXmlAccess.CD_ACTIVITY_SHORTCUT_APP_LIST:
            if( mRootParam.shortcut_applications != null) {
                mRootParam.shortcut_applications.all_check_flg = onCheck;
                KLog.d(TAG, "shortcut_applications.all_check_flg = " + onCheck );
            }
            break;
        default:
            break;
        }

        writeXml( context, auID );

        return true;
    }

    /**
     * 参照済最大ページ数を書き出す。<br>
     * 保存データの最大ページ数を超えない限り書き出さない。
     * @param context コンテキスト
     * @param auID au ID
     * @param maxReadPageDownloaded 参照済最大ページ数
     */
    public void writeMaxReadPageDownloaded( Context context, String auID, int maxReadPageDownloaded) {
        // The count is only ever raised. With "3" stored, a call with 2 or 3 returns without
        // writing, while a call with 5 stores "5" and rewrites the file. Nothing happens when no
        // tree is loaded.
        if(mRootParam == null) {
            return;
        }

        // The stored text is parsed with Integer.parseInt, so it is compared as a decimal integer;
        // the RootParam default "0" covers files without the element.
        if(Integer.parseInt(mRootParam.max_read_page_downLoaded) >= maxReadPageDownloaded) {
            KLog.d("ファイルの書き込み", "ファイルに保存済の最大ページ数を超えないため、参照済最大ページ数の保存をスキップします。");
            return;
        }
        mRootParam.max_read_page_downLoaded = String.valueOf(maxReadPageDownloaded);
        KLog.d(TAG, "mRootParam.max_read_page_downLoaded = " + mRootParam.max_read_page_downLoaded );

        writeXml( context, auID );
    }

    /**
     * ショートカットアプリ一覧の取得可否の取得
     * @return true:取得可 false:取得不可
     */
    public boolean isShortcutApplicationsFlg() {

        if(mRootParam != null && mRootParam.shortcut_applications != null ) {
            return mRootParam.shortcut_applications.download_flg;
        }
        return false;
    }

    /**
     * ショートカットアプリ一覧の全選択状態の取得
     * @return true:全てチェック済 false:全てチェックされていない
     */
    public boolean isAllCheckFlgOfShortcutApplications() {

        if(mRootParam != null && mRootParam.shortcut_applications != null ) {
            return mRootParam.shortcut_applications.all_check_flg;
        }
        return false;
    }


    /**
     * ＸＭＬファイルを削除する。
     * @param context コンテキスト
     * @param auID au ID
     */
    public void delete(Context context, String auID) {
        // Deletes the file for this auID (easysetting_dlapp_ + auID + .xml in the app's private
        // files) but leaves the cached tree as it is, so the getters keep returning the old data
        // until the next read.
        KLog.d(TAG, "ダウンロード対象保持ファイル削除");
        context.deleteFile(FILE_NAME + "_" + auID + ".xml");
    }

    /**
     * ＸＭＬファイルからダウンロード済アプリの情報を削除する。
     * @param context コンテキスト
     * @param auID au ID
     */
    public void deleteDownloadedApplications(Context context, String auID) {
        // Clears the downloaded section and resets the page count to "0", since that count goes
        // with this list. If a shortcut section remains, the file is rewritten without these
        // parts; otherwise the file is deleted. It uses the cached tree, so a reading method must
        // come first.
        if(mRootParam == null) {
            return;
        }
        mRootParam.downloaded_applications = null;
        mRootParam.max_read_page_downLoaded = "0";
        if( mRootParam.shortcut_applications != null ){
            writeXml(context, auID);
        }else{
            context.deleteFile(FILE_NAME + "_" + auID + ".xml");
        }
    }

    /**
     * ＸＭＬファイルからショートカットアプリの情報を削除する。
     * @param context コンテキスト
     * @param auID au ID
     */
    public void deleteShortcutApplications(Context context, String auID) {
        // Mirror of deleteDownloadedApplications for the shortcut section; the page count is kept
        // because only the downloaded list resets it.
        if(mRootParam == null) {
            return;
        }
        mRootParam.shortcut_applications = null;
        if( mRootParam.downloaded_applications != null ){
            writeXml(context, auID);
        }else{
            context.deleteFile(FILE_NAME + "_" + auID + ".xml");
        }
    }

    /**
     * XMLファイルに書き込むデータをvoに格納する。
     * @param appList 取得済みアプリ情報
     */
    private void setRestoreApplicationInfo(List<ApplicationInfo> appList){
        // A new tree gets the current date in yyyyMMdd form only when nothing was loaded. An
        // existing tree keeps its create_date, so the date records when the file was first made,
        // not the last write.
        if(mRootParam == null){
            mRootParam = new RootParam();
            Date date = new Date();
            SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMdd");
            mRootParam.create_date = sdf.format(date);
        }

        // The section is replaced, not merged, and both flags reset to false; each entry copies
        // the four fields of one ApplicationInfo, in list order.
        mRootParam.downloaded_applications = new Applications();
        mRootParam.downloaded_applications.download_flg  = false;
        mRootParam.downloaded_applications.all_check_flg = false;
        mRootParam.downloaded_applications.application = new ArrayList<EasySettingApplication>();
        for(int ii = 0 ; ii < appList.size() ; ii++ ){
            EasySettingApplication app = new EasySettingApplication();
            app.application_id   = appList.get(ii).getApplicationId();
            app.application_name = appList.get(ii).getApplicationName();
            app.package_name     = appList.get(ii).getPackageName();
            app.provide_target   = appList.get(ii).getProvideTarget();
            mRootParam.downloaded_applications.application.add(app);
        }
    }
    
    /**
     * ダウンロード済みアプリ一覧をXMLファイルに上書きするためのデータをvoに格納する。
     * @param appList ダウンロード済みアプリ情報
     */
    private void setRestoreApplicationInfoForUpdate(List<ApplicationInfo> appList){
        // Unlike setRestoreApplicationInfo, this keeps the existing section object, so
        // download_flg and all_check_flg survive. It does nothing when the section or its list is
        // missing.
        if(mRootParam == null || mRootParam.downloaded_applications == null || mRootParam.downloaded_applications.application == null){
        	return;
        }
        mRootParam.downloaded_applications.application.clear();
        for(int ii = 0 ; ii < appList.size() ; ii++ ){
            EasySettingApplication app = new EasySettingApplication();
            app.application_id   = appList.get(ii).getApplicationId();
            app.application_name = appList.get(ii).getApplicationName();
            app.package_name     = appList.get(ii).getPackageName();
            app.provide_target   = appList.get(ii).getProvideTarget();
            mRootParam.downloaded_applications.application.add(app);
        }
    }

    /**
     * ショートカットに表示するアプリ一覧をXMLファイルに書き込むためのデータをvoに格納する。
     * @param appList ショートカットに表示するアプリ一覧
     */
    private void setShortcutApplicationInfo(List<ApplicationInfo> appList){
        // Same date rule as setRestoreApplicationInfo: create_date is set only when the tree is
        // new.
        if(mRootParam == null){
            mRootParam = new RootParam();
            Date date = new Date();
            SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMdd");
            mRootParam.create_date = sdf.format(date);
        }

        // Replaces the shortcut section wholesale and drops earlier entries and flags, which is
        // why updateShortcutApplicationInfo merges the stored list in beforehand.
        mRootParam.shortcut_applications = new Applications();
        mRootParam.shortcut_applications.download_flg  = false;
        mRootParam.shortcut_applications.all_check_flg = false;
        mRootParam.shortcut_applications.application = new ArrayList<EasySettingApplication>();
        for(int ii = 0 ; ii < appList.size() ; ii++ ){
            EasySettingApplication app = new EasySettingApplication();
            app.application_id   = appList.get(ii).getApplicationId();
            app.application_name = appList.get(ii).getApplicationName();
            app.package_name     = appList.get(ii).getPackageName();
            app.provide_target   = appList.get(ii).getProvideTarget();
            mRootParam.shortcut_applications.application.add(app);
        }
    }
    
    /**
     * ショートカット用のアプリ一覧をXMLファイルに上書きするためのデータをvoに格納する。
     * @param appList ショートカット用のアプリ情報
     */
    private void setShortcutApplicationInfoForUpdate(List<ApplicationInfo> appList){
        // Keeps the section object and its flags and refills only the entry list; it does nothing
        // if there is no shortcut list to update.
        if(mRootParam == null || mRootParam.shortcut_applications == null || mRootParam.shortcut_applications.application == null){
        	return;
        }
        mRootParam.shortcut_applications.application.clear();
        for(int ii = 0 ; ii < appList.size() ; ii++ ){
            EasySettingApplication app = new EasySettingApplication();
            app.application_id   = appList.get(ii).getApplicationId();
            app.application_name = appList.get(ii).getApplicationName();
            app.package_name     = appList.get(ii).getPackageName();
            app.provide_target   = appList.get(ii).getProvideTarget();
            mRootParam.shortcut_applications.application.add(app);
        }
    }

    /**
     * Removes the first stored shortcut whose package name equals removePackageName. Iterating
     * over a copy lets the loop remove from that copy, and the break stops the for-each before the
     * removal would cause a ConcurrentModificationException. If the last entry goes,
     * deleteShortcutApplications drops the section, and the file too when no downloaded section is
     * left. Otherwise the shorter list is saved with its flags kept. When nothing matches, the
     * file is rewritten unchanged.
     */
    public void updateShortcutApplicationInfo(Context context, String auID,
            String removePackageName) {
        this.readXml(context, auID);
        List<ApplicationInfo> removeAfterAppList = new ArrayList<ApplicationInfo>(getShortcut_appList());
        for(ApplicationInfo info : removeAfterAppList){
        	if(info.getPackageName().equals(removePackageName)){
        		removeAfterAppList.remove(info);
        		break;
        	}
        }
        if(removeAfterAppList.isEmpty()){
        	deleteShortcutApplications(context, auID);
        } else {
            this.setShortcutApplicationInfoForUpdate(removeAfterAppList);
            this.writeXml(context, auID);
        }
    }

	/**
	 * Downloaded-list counterpart: removes the first entry with the given package name. If none
	 * remain, deleteDownloadedApplications also resets the page count and may delete the file;
	 * otherwise the flags and page count are kept.
	 */
	public void updateRestoreApplicationInfo(Context context, String auID,
			String removePackageName) {
	    this.readXml(context, auID);
        List<ApplicationInfo> removeAfterAppList = new ArrayList<ApplicationInfo>(getDownloaded_appList());
        for(ApplicationInfo info : removeAfterAppList){
        	if(info.getPackageName().equals(removePackageName)){
        		removeAfterAppList.remove(info);
        		break;
        	}
        }
        if(removeAfterAppList.isEmpty()){
        	deleteDownloadedApplications(context, auID);
        } else {
            this.setRestoreApplicationInfoForUpdate(removeAfterAppList);
            this.writeXml(context, auID);
        }
		
	}

    /**
     * XMLファイルに書き込む。
     * @param context コンテキスト
     * @param auID au ID
     */
    private void writeXml(Context context, String auID){

        // Each call overwrites the whole file, since MODE_PRIVATE truncates it. Any section
        // missing from mRootParam at this point is therefore dropped from disk.
        OutputStream os = null;
        try {
             os = context.openFileOutput(FILE_NAME + "_" + auID + ".xml", Context.MODE_PRIVATE);
             BufferedWriter bw = new BufferedWriter(new OutputStreamWriter(os));

            // xml作成
            XmlSerializer xmlse = Xml.newSerializer();

            xmlse.setOutput(bw);
            // Declares no encoding and standalone="yes"; the characters themselves are encoded by
            // the OutputStreamWriter.
            xmlse.startDocument(null, true);
            // Indents the output; readXml does not depend on this whitespace, because it ignores
            // TEXT events and acts only on start and end tags.
            xmlse.setFeature("http://xmlpull.org/v1/doc/features.html#indent-output", true);

            // Elements go inside root in this order: downloaded section, shortcut section, page
            // count, date. readXml picks the target section from the section start tags, so each
            // section's entries and flags must sit inside that section's element.
            xmlse.startTag(null, XML_ROOT);
            /** ダウンロード済み */
            this.setDownloaded_applications(XML_DOWNLOADED_APPLICATIONS, xmlse, this.mRootParam.downloaded_applications);
            /** ショートカット */
            this.setDownloaded_applications(XML_SHORTCUT_APPLICATIONS, xmlse, this.mRootParam.shortcut_applications);
            /** マックスのページ */
            this.setMaxReadPageDownloaded(xmlse, this.mRootParam.max_read_page_downLoaded);
            /** 日付 */
            this.setCreate_date(xmlse, this.mRootParam.create_date);
            xmlse.endTag(null, XML_ROOT);
            xmlse.endDocument();
            // Needed because only os is closed below, and closing it does not empty the
            // BufferedWriter; without the flush the tail of the document could be lost.
            xmlse.flush();
        }
        catch(FileNotFoundException e){
            e.printStackTrace();
        }
        catch(IOException e1){
            e1.printStackTrace();
        }finally{
            if(os != null){
                try{
                    os.close();
                }catch(IOException e){
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Writes one section under the given tag name and serves both lists. A null section writes
     * nothing, so that list disappears from the file. Entries and download_flg are written only
     * for a non-empty list, while all_check_flg is always written. Exceptions are printed and
     * swallowed, so writing continues with the remaining elements.
     */
    private void setDownloaded_applications(String tag, XmlSerializer xmlse, Applications param){
        try {
            if(param == null){
                KLog.d(TAG, "applicationsタグがnullのため、タグのファイル書き込み処理をスキップします。");
                return;
            }

            xmlse.startTag(null, tag);

            if(param.application != null && param.application.size() != 0) {
                for(int ii = 0 ; ii < param.application.size() ; ii++ ) {
                    this.setApplication(xmlse, param.application.get(ii));
                }
                this.setDownloadFlg(xmlse, param.download_flg);
            }
            this.setAllCheckFlg(xmlse, param.all_check_flg);
            xmlse.endTag(null, tag);
        } catch (IllegalArgumentException e) {
            e.printStackTrace();
        } catch (IllegalStateException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * The date element is left out when null, so a tree without a date round-trips to a file
     * without one.
     */
    private void setCreate_date(XmlSerializer xmlse, String date){
        try {
            if(date != null){
                xmlse.startTag(null, XML_CREATE_DATE);
                xmlse.text(date);
                xmlse.endTag(null, XML_CREATE_DATE);
            }
        } catch (IllegalArgumentException e) {
            e.printStackTrace();
        } catch (IllegalStateException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Each of the four children is written only when it is non-null; on reading, a missing child
     * leaves that field null.
     */
    private void setApplication(XmlSerializer xmlse, EasySettingApplication appInfo){
        try {
            xmlse.startTag(null, XML_APPLICATION);

            if(appInfo.application_id != null){
                xmlse.startTag(null, XML_APPLICATION_ID);
                xmlse.text(appInfo.application_id);
                xmlse.endTag(null, XML_APPLICATION_ID);
            }
            if(appInfo.application_name != null){
                xmlse.startTag(null, XML_APPLICATION_NAME);
                xmlse.text(appInfo.application_name);
                xmlse.endTag(null, XML_APPLICATION_NAME);
            }
            if(appInfo.package_name != null){
                xmlse.startTag(null, XML_PACKAGE_NAME);
                xmlse.text(appInfo.package_name);
                xmlse.endTag(null, XML_PACKAGE_NAME);
            }
            if(appInfo.provide_target != null){
                xmlse.startTag(null, XML_PROVIDE_TARGET);
                xmlse.text(appInfo.provide_target);
                xmlse.endTag(null, XML_PROVIDE_TARGET);
            }

            xmlse.endTag(null, XML_APPLICATION);
        } catch (IllegalArgumentException e) {
            e.printStackTrace();
        } catch (IllegalStateException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Writes "1" or "0" through conversionBooleanToStringDownloadFlg; setAllCheckFlg uses the same
     * mapping.
     */
    private void setDownloadFlg(XmlSerializer xmlse,boolean download_flg){
        try {
            xmlse.startTag(null, XML_DOWNLOAD_FLG);
            xmlse.text( this.conversionBooleanToStringDownloadFlg( download_flg ) );
            xmlse.endTag(null, XML_DOWNLOAD_FLG);
        } catch (IllegalArgumentException e) {
            e.printStackTrace();
        } catch (IllegalStateException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    private void setAllCheckFlg(XmlSerializer xmlse,boolean all_check_flg){
        try {
            xmlse.startTag(null, XML_ALL_CHECK_FLG);
            xmlse.text( this.conversionBooleanToStringDownloadFlg( all_check_flg ) );
            xmlse.endTag(null, XML_ALL_CHECK_FLG);
        } catch (IllegalArgumentException e) {
            e.printStackTrace();
        } catch (IllegalStateException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Skipped when null or empty; a file without this element reads back as "0", the RootParam
     * default.
     */
    private void setMaxReadPageDownloaded(XmlSerializer xmlse, String max_read_page_downloaded){
        try {
            if(TextUtils.isEmpty(max_read_page_downloaded)){
                KLog.d("ファイルの書き込み", "max_read_pageがnullのため書き込みをスキップします。");
                return;
            }
            xmlse.startTag(null, XML_MAX_READ_PAGE_DOWNLOADED_APPLICATIONS);
            xmlse.text(max_read_page_downloaded);
            xmlse.endTag(null, XML_MAX_READ_PAGE_DOWNLOADED_APPLICATIONS);
        } catch (IllegalArgumentException e) {
            e.printStackTrace();
        } catch (IllegalStateException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }
    
    /**
     * XMLファイルが保存されているかを返す。
     * @param context コンテキスト
     * @param auID au ID
     * @return true:有り,false:無し
     */
    public boolean existsXml(Context context, String auID){
        // Checks the same private-file path that openFileOutput and openFileInput use, so it is
        // true only after writeXml has created the file and before it is deleted.
        File file = context.getFileStreamPath(FILE_NAME + "_" + auID + ".xml");

        return file.exists();
    }

    /**
     * XMLファイル読み込み処理。
     * @param context コンテキスト
     * @param auID au ID
     */
    private void readXml(Context context, String auID){

        // Clearing mRootParam first means a missing or unreadable file leaves the tree null, which
        // every other method treats as no saved data. A missing file raises FileNotFoundException,
        // which is caught as IOException with no output.
        InputStream is = null;
        mRootParam = null;
        try{
            is = context.openFileInput(FILE_NAME + "_" + auID + ".xml");
            // The file is decoded as UTF-8.
            BufferedReader br = new BufferedReader(new InputStreamReader(is, "UTF-8"));
            XmlPullParser xmlpl = Xml.newPullParser();

            xmlpl.setInput(br);
            int eventType = xmlpl.getEventType();

            // パース
            while(eventType!=XmlPullParser.END_DOCUMENT) {
                // Each pass handles the current event and then moves on with next(). Handlers that
                // call nextText leave the parser on the element's end tag, so the next() below
                // steps past that end tag without dispatching it.
                eventType = xmlpl.getEventType(); //XMLのタグ名解析タイプを取得
                String name = xmlpl.getName(); //XMLのタグ名

                switch(eventType){
                case XmlPullParser.START_DOCUMENT: //XML開始
                    break;
                case XmlPullParser.END_DOCUMENT: //XML終了
                    break;
                case XmlPullParser.START_TAG: //XMLタグ開始
                    this.openReadParameter(xmlpl, name);
                    break;
                case XmlPullParser.END_TAG: //XMLタグ終了
                    this.closeReadParameter(xmlpl, name);
                    break;
                case XmlPullParser.TEXT: //XMLタグの中身
                    break;
                }
                xmlpl.next(); // xmlのタグを次の要素に移す
            } // while
        } catch(IOException e) {
        }
        catch(XmlPullParserException e){
            e.printStackTrace();
        }
        finally {
            if(is != null){
                try {
                    is.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * XMLファイル開始タグ読み込み処理。
     * @param xmlpl パーサー
     * @param name 対象キー
     */
    private void openReadParameter(XmlPullParser xmlpl, String name){
        try {
            // Tags are matched by name only, not by nesting. Shared state works because of the
            // order writeXml uses: root first, then a section, then that section's entries and
            // flags.
            if(name.equals(XML_ROOT)) {//最初に呼ばれる
                mRootParam = new RootParam();
            } else if(name.equals(XML_DOWNLOADED_APPLICATIONS)) { //2回目に呼ばれる
                mRootParam.downloaded_applications = new Applications();
                mApplicationState = DOWNLOADED_APP;
            } else if(name.equals(XML_SHORTCUT_APPLICATIONS)) { //2回目に呼ばれる
                mRootParam.shortcut_applications = new Applications();
                mApplicationState = SHORTCUT_APP;
            } else if(name.equals(XML_APPLICATION)) { //3回目に呼ばれる
                if(mApplicationState == DOWNLOADED_APP){
                    if(mRootParam.downloaded_applications.application == null){
                        mRootParam.downloaded_applications.application = new ArrayList<EasySettingApplication>();
                    }
                }else if(mApplicationState == SHORTCUT_APP){
                    if(mRootParam.shortcut_applications.application == null){
                        mRootParam.shortcut_applications.application = new ArrayList<EasySettingApplication>();
                    }
                }
                // mTmpXmlAppInfo collects the child texts until closeReadParameter adds it to the
                // current section's list at the application end tag.
                mTmpXmlAppInfo = new EasySettingApplication();
            } else if(name.equals(XML_APPLICATION_ID)) { //4回目に呼ばれる
                // nextText returns the element's text and leaves the parser on its end tag.
                mTmpXmlAppInfo.application_id = xmlpl.nextText();
            } else if(name.equals(XML_APPLICATION_NAME)) { //4回目に呼ばれる
                mTmpXmlAppInfo.application_name = xmlpl.nextText();
            } else if(name.equals(XML_PACKAGE_NAME)) { //4回目に呼ばれる
                mTmpXmlAppInfo.package_name = xmlpl.nextText();
            } else if(name.equals(XML_PROVIDE_TARGET)) { //4回目に呼ばれる
                mTmpXmlAppInfo.provide_target = xmlpl.nextText();
            } else if(name.equals(XML_DOWNLOAD_FLG)) {
                if(mApplicationState == DOWNLOADED_APP){
                    mRootParam.downloaded_applications.download_flg = this.conversionStringToBooleanDownloadFlg( xmlpl.nextText() );
                }else if(mApplicationState == SHORTCUT_APP){
                    mRootParam.shortcut_applications.download_flg = this.conversionStringToBooleanDownloadFlg( xmlpl.nextText() );
                }
            } else if(name.equals(XML_ALL_CHECK_FLG)) {
                if(mApplicationState == DOWNLOADED_APP){
                    mRootParam.downloaded_applications.all_check_flg = this.conversionStringToBooleanDownloadFlg( xmlpl.nextText() );
                }else if(mApplicationState == SHORTCUT_APP){
                    mRootParam.shortcut_applications.all_check_flg = this.conversionStringToBooleanDownloadFlg( xmlpl.nextText() );
                }
            } else if(name.equals(XML_MAX_READ_PAGE_DOWNLOADED_APPLICATIONS)) {
                // The page count is kept as raw text; writeMaxReadPageDownloaded parses it only
                // when comparing.
                mRootParam.max_read_page_downLoaded = xmlpl.nextText();
            } else if(name.equals(XML_CREATE_DATE)) {
                mRootParam.create_date = xmlpl.nextText();
            }

        } catch (XmlPullParserException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }
    
    /**
     * 保存済みのショートカット一覧に追加するアプリ情報をマージし、ショートカットに表示するアプリ一覧を生成する。
     * @param reqestAppList 追加するアプリ情報
     * @return マージ後のアプリ一覧
     */
    private List<ApplicationInfo> mergeShortcutAppInfoList(List<ApplicationInfo> reqestAppList){
    	// Keeps the stored shortcuts first, then appends each requested app whose application ID
    	// matches none of them. With stored IDs A and B and requested B and C, the inner loop
    	// breaks on B, while C reaches the last index without a match, giving A, B, C. Requested
    	// apps are compared only with the stored list, so an ID repeated in the request is
    	// appended each time.
    	List<ApplicationInfo> mergeAppInfoList;
    	List<ApplicationInfo> existAppList = this.getShortcut_appList();
        // With no stored list the request is taken as is; otherwise the inner loop would never run
        // and nothing would be appended.
        if(existAppList.size() == 0){
        	mergeAppInfoList = new ArrayList<ApplicationInfo>(reqestAppList);
        } else {
        	mergeAppInfoList = new ArrayList<ApplicationInfo>(existAppList);
            for(int ii = 0 ; ii < reqestAppList.size() ; ii++ ){
                ApplicationInfo info = reqestAppList.get(ii);
                for(int jj = 0; jj < existAppList.size(); jj++){
                	if(existAppList.get(jj).getApplicationId().equals(info.getApplicationId())){
                		break;
                	}
                	// Reaching the last stored index without a break means no stored entry shares
                	// this ID.
                	if(jj == existAppList.size() - 1){
                		mergeAppInfoList.add(info);
                	}
                }
            }
        }
        return mergeAppInfoList;
    }

    /**
     * XMLファイル終了タグ読み込み処理。
     * @param xmlpl パーサー
     * @param name 対象キー
     */
    private void closeReadParameter(XmlPullParser xmlpl, String name) {
        // Only the application end tag matters: it files the finished entry into the section
        // chosen by mApplicationState, then clears the temporary so a further end tag adds nothing
        // twice.
        if(name.equals(XML_APPLICATION)) { //3回目に呼ばれる
            if(mTmpXmlAppInfo != null){
                if(mApplicationState == DOWNLOADED_APP){
                    mRootParam.downloaded_applications.application.add(mTmpXmlAppInfo);
                }else if(mApplicationState == SHORTCUT_APP){
                    mRootParam.shortcut_applications.application.add(mTmpXmlAppInfo);
                }
                mTmpXmlAppInfo = null;
            }
        }
    }

    /**
     * ダウンロード済みアプリの取得可否を変換する<br>
     * String → boolean<br>
     * 1:true, 0:false<br>
     * その他の場合は、false<br>
     *<br>
     *@param downloadFlg 0,1<br>
     *@return true:1 false:それ以外<br>
     */
    private boolean conversionStringToBooleanDownloadFlg( String downloadFlg ) {

        // Calling equals on the constant makes null, or any value other than "1", read as false.
        return XML_DOWNLOAD_FLG_TRUE.equals(downloadFlg);
    }

    /**
     * ダウンロード済みアプリの取得可否を変換する<br>
     * boolean → String<br>
     * 1:true, 0:false<br>
     *<br>
     * @param downloadFlg true,false<br>
     * @return 1:true, 0:false<br>
     */
    private String conversionBooleanToStringDownloadFlg( boolean downloadFlg ) {

        // Inverse of conversionStringToBooleanDownloadFlg, so the flags round-trip through the
        // file unchanged.
        if(downloadFlg) {
            return XML_DOWNLOAD_FLG_TRUE;
        }
        return XML_DOWNLOAD_FLG_FALSE;
    }

}
