/*
 * Holds one market application's catalogue, pricing and install data, mostly as strings, filled
 * either from a parsed XML application element by createFromXApplication or from one cached
 * database row by createFromCache. Besides plain accessors, it keeps a per-application auto-update
 * choice in preferences. That choice is stored under KEY_AUTO_UPDATE plus the application id,
 * scoped by ProtectedDataManager.getInstance().getAuOneId(). When no choice is stored,
 * isAutoUpdate resolves one from AutoUpdateSetting or the app type and writes it back. Small
 * predicates classify the tool option, price type and provide form by exact string comparison. The
 * object is Serializable, but the icon Drawable is transient, so a deserialized copy has no icon
 * until one is set again.
 */
package com.lanretix.market.data;

import android.content.Context;
import android.database.Cursor;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;

import com.lanretix.market.device.ProtectedDataManager;
import com.lanretix.market.util.KLog;
import com.lanretix.market.util.KPreferenceUtil;
import com.lanretix.market.xml.XApplication;
import com.lanretix.market.xml.XConsentOption;

import java.io.Serializable;
import java.util.List;

/**
 * <PRE>
 * <B>アプリケーション情報
 * </B>
 *
 *
 * </PRE>
 */
public class ApplicationInfo implements Serializable{
	/**
	 * Only a prefix: every read, write and delete appends application_id, so id "123" uses the key
	 * "KEY_AUTO_UPDATE123". A null id becomes the text "null" through string concatenation, so all
	 * null-id objects share one key.
	 */
	public static final String KEY_AUTO_UPDATE                  = "KEY_AUTO_UPDATE";		// アプリ毎のアップデート自動更新の有効無効を設定するためのキー情報
	/**
	 * The three values kept under the per-application key. 0 is never written by this class; it is
	 * only the fallback passed to KPreferenceUtil.getInt, so reading 0 means nothing has been
	 * stored yet.
	 */
	static final int AUTO_UPDATE_DEFAULT   = 0;		// 未設定(AutoUpdateSettingを参照
	static final int AUTO_UPDATE_TRUE      = 1;		// 有効
	static final int AUTO_UPDATE_FALSE     = 2;		// 無効
    /**
     * Besides identifying the application, this id is the suffix of the auto-update preference
     * key, so changing it moves the object to a different stored setting.
     */
    private String application_id;
    private String application_name;
    private String price;
    private String feedback_average;
    private String feedback_total;
    private String shoulder;
    private String creator;
    // アイコンのurl
    private String icon_url;
    // 削除フラグ
    private String delFlag;
    // 公開フラグ
    private String publicFlag;
    // 該当端末のアプリバージョンコード
    private int local_version_code;
    // アプリバージョン
    private String application_version;
    // アプリバージョンコード
    private String application_version_code;

    /**
     * Transient, so it is skipped by serialization and comes back null. createFromXApplication
     * always leaves it null; createFromCache fills it only when the icon blob is present.
     */
    private transient Drawable icon = null;
    private String certified;
    private String package_name;
    // アプリケーション検証用シグネチャ
    private String signature;
    /**
     * ダウンロードフラグ
     * 1は「ダウンロード可能」
     */
    private String downloadFlag;
    /**
     * 容量
     */
    private String data_size;
    /**サポートバージョン*/
    private String support_version;
    /**サポートバージョン上限*/
    private String support_version_upper;
    /** リリース日*/
    private String release_date;
    /**0:無料 , 1:有料 ,5:パック ,6:SIMパック*/
    private String price_type;
    /**開発者URL*/
    private String creator_url;
    /**開発者メールアドレス*/
    private String creator_mail;
    /**コメント数*/
    private String comment_total;
    /**アプリの説明*/
    private String contents;
    /**スクリーンショット*/
    private List<String> screenshots;
    /**利用規約*/
    private String agreement_url;
    /**クーリングオフ期間*/
    private String cooling_off;
    /**ダウンロードURL*/
    private String download_url;
    /**お届け先種別 */
    private String delivery_type;
    /**月額アカウント種別 */
    private String pac_account_flg;
    /**ツールオプション */
    private String toolOption;
    /**SDA区分 */
    private String sda_flg;
    /**installフラグ */
    private String install_flg;
    /**開発元申請サービス */
    private String method_flg;
    /**マーケット非表示 */
    private String hidden;
    /**登録日時 */
    private String insert_date;
    /**提供形態 */
    private String provide_form;
    /**提供対象 */
    private String provide_target;
    /**DL URL */
    private String dl_url;
    /**インストール先 */
    private String install_location;
    /**端末保護（オプション） */
    private String copyprotection;
    /**月額料金サービス */
    private String pac_monthly_account_flg;
    /**
     * 無料アプリサービス
     */
    private String apl_dl_flg;
    /**サイレントインストール対象フラグ*/
    private String silent_install_apl_flg;
    /** バイナリハッシュ */
    private String binary_hash;
    /** サイレントインストールか否か */
    private boolean isSilent = false;
    /** ダウンロード完了しているかのステータス */
    private boolean isReady = false;
    /** ステータスバーのボタンからインスタールの場合のフラグ */
    private boolean easySettingFlag = false;
    /** 機種変更で本体にインストール済みの場合のフラグ */
    private boolean isAppRestore = false;
    /** 初期設定アプリフラグ */
    public String initial_setting_apl_flg;
    /**
     * Public like the fields below it, so callers can bypass the setters; createFromXApplication
     * fills it through setRecommend.
     */
    public String recommend;

    /**
     * Holds the rate-call purpose text, set only when the XML has rate_call with a non-null
     * purpose.
     */
    public String consent_purpose;
    /** 同意する内容 */
    public String consent_contents;

    /**
     * These three lists keep the exact List instances handed to their setters; neither factory
     * creates or copies a list.
     */
    public List<String> information;
    public List<String> user_purpose;
    public List<String> destination;

    public String detail_url;

    public String terms;

    /**
     * Neither factory sets this flag, so it is false unless setIsBgDomain is called.
     */
    private boolean isBgDomain;
    
    private String mainCategory;
	private String subCategory;
	private String subSubCategory;
	private String rank;
	private String app_type;
	private String bu_exist_flg;
	public String getAppType() {
		return app_type;
	}
	public void setAppType(String app_type) {
		this.app_type = app_type;
	}
	public String getBuExistFlg() {
		return bu_exist_flg;
	}
	public void setBuExistFlg(String bu_exist_flg) {
		this.bu_exist_flg = bu_exist_flg;
	}
	public String getAplDlFlg() {
		return apl_dl_flg;
	}
	public void setAplDlFlg(String apl_dl_flg) {
		this.apl_dl_flg = apl_dl_flg;
	}
	public String getApplicationId() {
		return application_id;
	}
	public void setApplicationId(String application_id) {
		this.application_id = application_id;
	}
	public String getApplicationName() {
		return application_name;
	}
	public void setApplicationName(String application_name) {
		this.application_name = application_name;
	}
	public String getPrice() {
		return price;
	}
	public void setPrice(String price) {
		this.price = price;
	}
	public String getFeedbackAverage() {
		return feedback_average;
	}
	public void setFeedbackAverage(String feedback_average) {
		this.feedback_average = feedback_average;
	}
	public String getFeedbackTotal() {
		return feedback_total;
	}
	public void setFeedbackTotal(String feedback_total) {
		this.feedback_total = feedback_total;
	}
	public String getShoulder() {
		return shoulder;
	}
	public void setShoulder(String shoulder) {
		this.shoulder = shoulder;
	}
	public String getCreator() {
		return creator;
	}
	public void setCreator(String creator) {
		this.creator = creator;
	}
	public String getIcon_url() {
		return icon_url;
	}
	public void setIcon_url(String icon_url) {
		this.icon_url = icon_url;
	}
	
	public String getCertified() {
		return certified;
	}
	public void setCertified(String certified) {
		this.certified = certified;
	}
	public Drawable getIcon() {
		return this.icon;
	}
	public void setIcon(Drawable icon) {
		this.icon = icon;
	}
	public void setPackageName(String package_name) {
		this.package_name = package_name;
	}
	public String getPackageName() {
		return package_name;
	}
	public void setSignature(String signature){
		this.signature = signature;
	}
	public String getSignature(){
		return signature;
	}
	public void setApplicationVersion(String application_version){
		this.application_version = application_version;
	}
	public String getApplicationVersion(){
		return application_version;
	}
	public void setApplicationVersionCode(String application_version_code){
		this.application_version_code = application_version_code;
	}
	public String getApplicationVersionCode(){
		return application_version_code;
	}
	/**
	 * Unlike the server-side version code string, this is an int that neither factory fills, so it
	 * stays 0 until a caller sets it.
	 */
	public void setLocalVersionCode(int applicationVersionCode) {
		local_version_code = applicationVersionCode;
	}
	public int getLocalVersionCode() {
		return local_version_code;
	}
	public void setPublicFlag(String publicFlag) {
		this.publicFlag = publicFlag;
	}
	public String getPublicFlag() {
		return publicFlag;
	}
	public void setDelFlag(String delFlag) {
		this.delFlag = delFlag;
	}
	public String getDelFlag() {
		return delFlag;
	}
	public void setDownloadFlag(String dlFlag) {
		downloadFlag = dlFlag;
	}
	public String getDownloadFlag() {
		return downloadFlag;
	}
	public void setDataSize(String dataSize) {
		data_size = dataSize;
	}
	public String getDataSize() {
		return data_size;
	}
	public String getSupportVersion() {
		return support_version;
	}
	public void setSupportVersion(String supportVersion) {
		this.support_version = supportVersion;
	}
	public String getSupportVersionUpper() {
        return support_version_upper;
    }
	/** サポートバージョン上限セッター*/
    public void setSupportVersionUpper(String supportVersionUpper) {
        this.support_version_upper = supportVersionUpper;
    }
	/** リリース日 ゲッター*/
	public String getReleaseDate() {
		return release_date;
	}
	/** リリース日 セッター*/
	public void setReleaseDate(String releaseDate) {
		this.release_date = releaseDate;
	}
	/**0:無料 , 1:有料 ,5:パック ,6:SIMパック ゲッター*/
	public String getPriceType() {
		return price_type;
	}
	/**0:無料 , 1:有料 ,5:パック ,6:SIMパック セッター*/
	public void setPriceType(String priceType) {
		this.price_type = priceType;
	}
	/** 開発者URL ゲッター*/
	public String getCreatorUrl() {
		return creator_url;
	}
	/** 開発者URL セッター*/
	public void setCreatorUrl(String creatorUrl) {
		this.creator_url = creatorUrl;
	}
	/** 開発者メールアドレス ゲッター*/
	public String getCreatorMail() {
		return creator_mail;
	}
	/** 開発者メールアドレス セッター*/
	public void setCreatorMail(String creatorMail) {
		this.creator_mail = creatorMail;
	}
	/** コメント数 ゲッター*/
	public String getCommentTotal() {
		return comment_total;
	}
	/** コメント数 セッター*/
	public void setCommentTotal(String commentTotal) {
		this.comment_total = commentTotal;
	}
	/** アプリ説明 ゲッター*/
	public String getContents() {
		return contents;
	}
	/** アプリ説明 セッター*/
	public void setContents(String contents) {
		this.contents = contents;
	}
	public List<String> getScreenshots() {
		return screenshots;
	}
	public void setScreenshots(List<String> screenshots) {
		this.screenshots = screenshots;
	}
	public String getCoolingOff() {
		return cooling_off;
	}
	public void setCoolingOff(String coolingOff) {
		this.cooling_off = coolingOff;
	}
	public String getDownloadUrl() {
		return download_url;
	}
	public void setDownloadUrl(String downloadUrl) {
		this.download_url = downloadUrl;
	}
	public String getAgreementUrl() {
		return agreement_url;
	}
	public void setAgreementUrl(String agreementUrl) {
		this.agreement_url = agreementUrl;
	}
	public String getDeliveryType() {
		return delivery_type;
	}
	public void setDeliveryType(String deliveryType) {
		this.delivery_type = deliveryType;
	}
	public String getPacAccountFlag() {
		return pac_account_flg;
	}
	public void setPacAccountFlag(String pacAccountFlagget) {
		this.pac_account_flg = pacAccountFlagget;
	}
	
	public void setPacMonthlyAccountFlg(String flag){
		this.pac_monthly_account_flg = flag;
	}
	public String getPacMonthlyAccountFlg(){
		return this.pac_monthly_account_flg;
	}
	public String getToolOption() {
		return toolOption;
	}
	public void setToolOption(String toolOption) {
		this.toolOption = toolOption;
	}
	/** SDA区分 セッター*/
	public void setSda_flg(String sda_flg){
		this.sda_flg = sda_flg;
	}
	/** SDA区分 ゲッター*/
	public String getSda_flg(){
		return sda_flg;
	}
	/** インストールフラグ セッター*/
	public void setInstall_flg(String install_flg){
		this.install_flg = install_flg;
	}
	/** インストールフラグ ゲッター*/
	public String getInstall_flg(){
		return install_flg;
	}
	/** 開発元申請サービス フラグ セッター*/
	public void setMethod_flg(String method_flg){
		this.method_flg = method_flg;
	}
	/** 開発元申請サービス フラグ ゲッター*/
	public String getMethod_flg(){
		return method_flg;
	}
	/** マーケット非表示 セッター */
	public void setHidden(String hidden){
		this.hidden = hidden;
	}
	/** マーケット非表示 ゲッター */
	public String getHidden(){
		return hidden;
	}

	/** 登録日時 セッター */
	public void setInsert_date(String insert_date){
		this.insert_date = insert_date;
	}
	/** 登録日時 ゲッター */
	public String getInsert_date(){
		return insert_date;
	}

	/** 提供形態 セッター */
	public void setProvideForm(String prof_form){
		this.provide_form = prof_form;
	}
	/** 提供形態 ゲッター */
	public String getProvideForm(){
		return provide_form;
	}

	/** 提供対象 セッター */
	public void setProvideTarget(String provide_target){
		this.provide_target = provide_target;
	}
	/** 提供対象 ゲッター */
	public String getProvideTarget(){
		return provide_target;
	}

	/**
	 * サイレントインストール対象フラグ
	 * @param silent_install_apl_flg サイレントインストール対象判別フラグ
	 */
	public void setSilentInstallAplFlg(String silent_install_apl_flg) {
		this.silent_install_apl_flg = silent_install_apl_flg;
	}
	/**
	 * サイレントインストール対象フラグ
	 * @return サイレントインストール対象判別フラグ
	 */
	public String getSilentInstallAplFlg() {
		return silent_install_apl_flg;
	}
	/**
	 * 初期設定アプリフラグ 
	 * @return 初期設定アプリフラグ
	 */
	public String getInitial_setting_apl_flg() {
		return initial_setting_apl_flg;
	}
	/**
	 * 初期設定アプリフラグ
	 * @param initial_setting_apl_flg 初期設定アプリフラグ
	 */
	public void setInitial_setting_apl_flg(String initial_setting_apl_flg) {
		this.initial_setting_apl_flg = initial_setting_apl_flg;
	}
	
	/**
	 * 個別設定の変更
	 */
	public void setAutoUpdate(Context context) {

		// アプリ毎のアップデートの有効無効の設定
		KPreferenceUtil.setInt(context,
				 				ProtectedDataManager.getInstance().getAuOneId(),
				 				KEY_AUTO_UPDATE + this.application_id,
				 				AUTO_UPDATE_TRUE);
	}
	
	/**
	 * Stores an explicit choice, 1 for on and 2 for off. Once stored, isAutoUpdate returns it
	 * directly and skips the global and app-type fallbacks.
	 */
	public void setAutoUpdate(Context context, boolean on) {
		int setting;
		if (on) {
			setting = AUTO_UPDATE_TRUE;
		}
		else {
			setting = AUTO_UPDATE_FALSE;
		}
		// アプリ毎のアップデートの有効無効の設定
		KPreferenceUtil.setInt(context,
							   ProtectedDataManager.getInstance().getAuOneId(),
							   KEY_AUTO_UPDATE + this.application_id,
							   setting);
		// Logs the full key and the value written, which helps match this write with the later
		// read logged by getAutoUpdateSetting.
		KLog.d("AutoUpdateSetting","個別設定変更　KEY " + KEY_AUTO_UPDATE + this.application_id + " " + setting);
	}
	
	
	/**
	 * 個別設定の取得
	 */
	public int getAutoUpdateSetting(Context context) {
		// アプリ毎のアップデートの有効無効の設定
		int setting = AUTO_UPDATE_DEFAULT; 
		// Returns the raw stored value, or AUTO_UPDATE_DEFAULT (0) when nothing is stored. Unlike
		// isAutoUpdate, this never resolves or saves a default.
		setting = KPreferenceUtil.getInt(context,
							   	 ProtectedDataManager.getInstance().getAuOneId(),
							   	 KEY_AUTO_UPDATE + this.application_id,
							   	 AUTO_UPDATE_DEFAULT);
		KLog.d("AutoUpdateSetting","個別設定取得 " + KEY_AUTO_UPDATE + this.application_id + " " + setting);
		return setting;
	}
	
	/**
	 * Resolves whether this application auto-updates. A stored 1 gives true and a stored 2 gives
	 * false. With nothing stored, a global value from AutoUpdateSetting.load of 1 or 2 decides. If
	 * the global value is anything else, appType decides: 0 means on and 1 means off. A resolved
	 * answer is saved so later calls read it directly.
	 */
	public boolean isAutoUpdate(Context context, int appType) {
		// アプリ毎のアップデートの有効無効の設定
		int setting = AUTO_UPDATE_DEFAULT;
		// Fetched once so the read and any write-back below use the same preference scope.
		String auId = ProtectedDataManager.getInstance().getAuOneId();
		setting = KPreferenceUtil.getInt(context,
							   	 auId,
							   	 KEY_AUTO_UPDATE + this.application_id,
							   	 AUTO_UPDATE_DEFAULT);
		KLog.d("AutoUpdateSetting","個別設定取得 " + KEY_AUTO_UPDATE + this.application_id + " " + setting);
		
		// Only an unset entry, meaning the getInt fallback of 0, reaches the fallbacks; stored
		// values go straight to the final comparison.
		if (AUTO_UPDATE_DEFAULT == setting) {
			// The global result is compared against the literals 1 and 2, which match
			// AUTO_UPDATE_TRUE and AUTO_UPDATE_FALSE. Copying it into the per-application key
			// fixes this application's choice: a later change to the global value no longer
			// affects it unless the key is deleted.
			setting = AutoUpdateSetting.load(context);
			if (1 == setting) {
				KLog.d("AutoUpdateSetting","個別設定　未設定->初期設定 " + AUTO_UPDATE_TRUE);
				// アプリ毎のアップデートの有効無効の設定
				KPreferenceUtil.setInt(context,
						 				auId,
						 				KEY_AUTO_UPDATE + this.application_id,
						 				AUTO_UPDATE_TRUE);
				return true;
			}
			else if (2 == setting){
				KLog.d("AutoUpdateSetting","個別設定　未設定->初期設定 " + AUTO_UPDATE_FALSE);
				// アプリ毎のアップデートの無効の設定
				KPreferenceUtil.setInt(context,
									   auId,
									   KEY_AUTO_UPDATE + this.application_id,
									   AUTO_UPDATE_FALSE);
				return false;
			}
			else {
				// 設定未取得の場合は、アプリ種別で自動更新対象と判断するかどうか
				if (0 == appType) {
					KLog.d("AutoUpdateSetting","個別設定　未設定->初期設定 " + AUTO_UPDATE_TRUE);
					// アプリ毎のアップデートの有効無効の設定
					KPreferenceUtil.setInt(context,
											auId,
							 				KEY_AUTO_UPDATE + this.application_id,
							 				AUTO_UPDATE_TRUE);
					return true;
				} 
				else if (1 == appType){
					KLog.d("AutoUpdateSetting","個別設定　未設定->初期設定 " + AUTO_UPDATE_FALSE);
					// アプリ毎のアップデートの無効の設定
					KPreferenceUtil.setInt(context,
							auId,
							KEY_AUTO_UPDATE + this.application_id,
							AUTO_UPDATE_FALSE);
					return false;
				}
			}
		}
		
		// アプリ毎のアップデートの有効、無効により処理を切り替え
		if (AUTO_UPDATE_TRUE == setting) {
			return true;
		}
		return false;
	}
	
	/**
	 * 個別設定を削除
	 * @param context
	 */
	public void deleteAutoUpdate(Context context) {
		// Removes the stored choice, so the next isAutoUpdate call treats this application as
		// unset and resolves and saves a fresh default.
		KPreferenceUtil.delete(context,
							   ProtectedDataManager.getInstance().getAuOneId(),
							   KEY_AUTO_UPDATE + this.application_id);
	}

	/**
	 * Builds an instance from a parsed XML element by copying fields one for one. Scalar values,
	 * including nulls, are copied as they are, while nested wrapper objects are checked for null
	 * before they are dereferenced. Fields with no setter call here keep their defaults: support
	 * version upper, binary hash, local version code and the boolean flags. xApplication itself is
	 * dereferenced without a check.
	 */
	public static ApplicationInfo createFromXApplication(XApplication xApplication) {

		ApplicationInfo applicationInfo = new ApplicationInfo();
		applicationInfo.setApplicationId(xApplication.application_id);
		applicationInfo.setApplicationName(xApplication.application_name);
		applicationInfo.setApplicationVersion(xApplication.application_version);
		applicationInfo.setApplicationVersionCode(xApplication.application_version_code);
		// The XML field kddiCertified feeds the certified value; createFromCache reads the same
		// value from a column of that name.
		applicationInfo.setCertified(xApplication.kddiCertified);
		applicationInfo.setCreator(xApplication.creator);
		applicationInfo.setDelFlag(xApplication.del);
		applicationInfo.setFeedbackAverage(xApplication.feedback_average);
		applicationInfo.setFeedbackTotal(xApplication.feedback_total);
		// The icon is never taken from XML; it starts null and has to be loaded separately, for
		// example from icon_url.
		applicationInfo.setIcon(null);
		applicationInfo.setIcon_url(xApplication.icon_url);
		applicationInfo.setPackageName(xApplication.package_name);
		applicationInfo.setPrice(xApplication.price);
		applicationInfo.setPublicFlag(xApplication.public_flag);
		applicationInfo.setShoulder(xApplication.shoulder);
		applicationInfo.setSignature(xApplication.signature);
		applicationInfo.setDownloadFlag(xApplication.download_flg);
		
		applicationInfo.setDataSize(xApplication.data_size);
		applicationInfo.setReleaseDate(xApplication.release_date);
		applicationInfo.setSupportVersion(xApplication.support_version);
		applicationInfo.setPriceType(xApplication.price_type);
		
		applicationInfo.setCreatorMail(xApplication.creator_mail);
		applicationInfo.setCreatorUrl(xApplication.creator_url);
		applicationInfo.setCommentTotal(xApplication.comment_total);
		applicationInfo.setContents(xApplication.contents);
		applicationInfo.setAplDlFlg(xApplication.apl_dl_flg);
		applicationInfo.setBuExistFlg(xApplication.bu_exist_flg);
		
		// The list is adopted only when both the wrapper and its inner list exist; otherwise
		// screenshots stays null rather than empty, so callers must handle null.
		if((null != xApplication.screenshots) && (null != xApplication.screenshots.screenshots)) {
			applicationInfo.setScreenshots(xApplication.screenshots.screenshots);
		}
		
		applicationInfo.setCoolingOff(xApplication.cooling_off);
		applicationInfo.setDownloadUrl(xApplication.download_url);
		applicationInfo.setAgreementUrl(xApplication.agreement_url);
		applicationInfo.setDeliveryType(xApplication.delivery_type);
		applicationInfo.setPacAccountFlag(xApplication.pac_account_flg);
		applicationInfo.setPacMonthlyAccountFlg(xApplication.pac_monthly_account_flg);
		applicationInfo.setToolOption(xApplication.toolOption);
		applicationInfo.setSda_flg(xApplication.sda_flg);
		applicationInfo.setInstall_flg(xApplication.install_flg);
		applicationInfo.setMethod_flg(xApplication.method_flg);
		applicationInfo.setHidden(xApplication.hidden);
		applicationInfo.setInsert_date(xApplication.insert_date);
		applicationInfo.setProvideForm(xApplication.provide_form);
		applicationInfo.setProvideTarget(xApplication.provide_target);
		applicationInfo.setDlUrl(xApplication.dl_url);
		applicationInfo.setInstallLocation(xApplication.install_location);
		applicationInfo.setCopyProtection(xApplication.copyprotection);
		applicationInfo.setSilentInstallAplFlg(xApplication.silent_install_apl_flg);
		// These status, delivery and contract fields are copied here but not by createFromCache,
		// so cached instances leave them null.
		applicationInfo.setDownloadStatus(xApplication.download_status);
		applicationInfo.setApplicationStatus(xApplication.application_status);
		applicationInfo.setDeliveryRootType(xApplication.delivery_root_type);
		applicationInfo.setDt(xApplication.dt);
		applicationInfo.setRsType(xApplication.rs_type);
		applicationInfo.setPassdayAplflg(xApplication.passday_aplflg);
		applicationInfo.setDeliveryKind(xApplication.delivery_kind);
		applicationInfo.setContractStatus(xApplication.contract_status);
		applicationInfo.setRecommend(xApplication.recommend);
		applicationInfo.setTerms(xApplication.terms);

		// Each level of user_information is checked separately, so a missing informations,
		// purposes or destinations wrapper leaves only that list null and the others still filled.
		if (null != xApplication.user_information) {
			if (null != xApplication.user_information.informations) {
				if (null != xApplication.user_information.informations.information) {
					applicationInfo.setInformation(xApplication.user_information.informations.information);
				}
			}

			if (null != xApplication.user_information.purposes) {
				if (null != xApplication.user_information.purposes.purpose) {
					applicationInfo.setUserPurpose(xApplication.user_information.purposes.purpose);
				}
			}

			if (null != xApplication.user_information.destinations) {
				if (null != xApplication.user_information.destinations.destination) {
					applicationInfo.setDestination(xApplication.user_information.destinations.destination);
				}
			}

			if (null != xApplication.user_information.detail_url) {
				applicationInfo.setDetailUrl(xApplication.user_information.detail_url);
			}
		}

		// setConsentContents joins the option texts into one string, so the individual
		// XConsentOption objects are not kept.
		if (null != xApplication.rate_call) {
			if (null != xApplication.rate_call.consent_option_list) {
				if (null != xApplication.rate_call.consent_option_list.consent_options
						&& null != xApplication.rate_call.consent_option_list.consent_options) {
					applicationInfo.setConsentContents(xApplication.rate_call.consent_option_list.consent_options);
				}
			}
			if (null != xApplication.rate_call.purpose) {
				applicationInfo.setConsentPurpose(xApplication.rate_call.purpose);
			}
		}

		applicationInfo.setInitial_setting_apl_flg(xApplication.initial_setting_apl_flg);
		applicationInfo.setMainCategory(xApplication.main_category);
		applicationInfo.setSubCategory(xApplication.sub_category);
		applicationInfo.setSubSubCategory(xApplication.sub_sub_category);
		applicationInfo.setRank(xApplication.rank);
		applicationInfo.setAmount(xApplication.amount);
		return applicationInfo;
	}
	
	/**
	 * DBから取得したApplicationを元に生成するためのメソッド
	 * @param cursor DBより取得された1Record分のカーソル
	 */
	public static ApplicationInfo createFromCache(Cursor cursor){
	    // Rebuilds a lighter instance from one cached row by column name, restoring only the
	    // listed columns and the icon. The cursor must already be positioned on the row, and it is
	    // neither moved nor closed here. Fields such as contents, screenshots and the consent data
	    // stay null for cached instances.
	    ApplicationInfo applicationInfo = new ApplicationInfo();
	    applicationInfo.setApplicationId              (cursor.getString(cursor.getColumnIndex("appId")));
	    applicationInfo.setApplicationName            (cursor.getString(cursor.getColumnIndex("appName")));
	    applicationInfo.setPackageName                (cursor.getString(cursor.getColumnIndex("pkgName")));
	    applicationInfo.setApplicationVersion         (cursor.getString(cursor.getColumnIndex("appVersion")));
	    applicationInfo.setApplicationVersionCode     (cursor.getString(cursor.getColumnIndex("appVersionCode")));
	    applicationInfo.setDownloadFlag               (cursor.getString(cursor.getColumnIndex("downloadFlg")));
	    applicationInfo.setPriceType                  (cursor.getString(cursor.getColumnIndex("priceType")));
	    applicationInfo.setPrice                      (cursor.getString(cursor.getColumnIndex("price")));
	    // The pacAccountFlg column fills the monthly account flag through setPacMonthlyAccountFlg,
	    // not the pac_account_flg field.
	    applicationInfo.setPacMonthlyAccountFlg       (cursor.getString(cursor.getColumnIndex("pacAccountFlg")));
	    applicationInfo.setDeliveryType               (cursor.getString(cursor.getColumnIndex("delivery_type")));
	    applicationInfo.setFeedbackAverage            (cursor.getString(cursor.getColumnIndex("feedbackAverage")));
	    applicationInfo.setFeedbackTotal              (cursor.getString(cursor.getColumnIndex("feedbackTotal")));
	    applicationInfo.setShoulder                   (cursor.getString(cursor.getColumnIndex("shoulder")));
	    applicationInfo.setCreator                    (cursor.getString(cursor.getColumnIndex("creator")));
	    applicationInfo.setIcon_url                   (cursor.getString(cursor.getColumnIndex("iconUrl")));
	    applicationInfo.setProvideForm                (cursor.getString(cursor.getColumnIndex("provide_form")));
	    applicationInfo.setToolOption                 (cursor.getString(cursor.getColumnIndex("toolOption")));

	    // The stored icon image is decoded in full on each call. A null blob leaves the icon null,
	    // matching instances built from XML.
	    byte[] bytes = cursor.getBlob(cursor.getColumnIndex("iconImage"));
	    if(null != bytes){
	        Drawable drawable = new BitmapDrawable(BitmapFactory.decodeByteArray(bytes,0,bytes.length));
	        applicationInfo.setIcon(drawable);
	    }
	    applicationInfo.setCertified(cursor.getString(cursor.getColumnIndex("kddiCertified")));
	    return applicationInfo;
	}
	
	/**
	 * top.payによる購入か否かを返す
	 * 
	 * @return　true：top.payによる購入
	 */
	public boolean isTopay() {
		// Delegates to the static check using this object's tool option, so both overloads give
		// the same answer for the same string.
		return isTopay(this.getToolOption());
	}
	
	
	/**
	 * top.payによる購入か否かを返す
	 * @param toolOption
	 * @return　true：top.payによる購入
	 */
	public static boolean isTopay(String toolOption) {
		if(null == toolOption) {
			return false;
		}

		// Exact, case-sensitive match: "true" gives true, while "TRUE", "1", an empty string or
		// null give false.
		if(toolOption.equals("true")){
			return true;
		}else{
			return false;
		}
	}
	
	/**
	 * Price type codes compared as strings: "5" is a pack download and "6" is a monthly pack.
	 */
	private static final String PRICE_TYPE_PACK_DL = "5"; // PACK
	
	private static final String PRICE_TYPE_PACK_MONTHLY = "6";	//SIMパック
	
	/**
	 * パックによるダウンロードか否かを返す
	 * @return
	 */
	public boolean isPackApp() {
		return isPackApp(getPriceType());
	}
	
	/**
	 * パックによるダウンロードか否かを返す
	 * @param priceType
	 * @return
	 */
	public static boolean isPackApp (String priceType) {
		if (null == priceType) {
			return false;
		}
		// True only for "5" or "6". Values such as "0" for free, "1" for paid, " 5" with a space,
		// or null give false.
		return (PRICE_TYPE_PACK_DL.equals(priceType)) || (PRICE_TYPE_PACK_MONTHLY.equals(priceType));
	}

	/**
	 * 提供形態が単独アプリで提供かを判定する
	 * @return true:単独アプリ,false:その他
	 */
	public boolean isProvideFormSingleOnly() {
		// Null, or any value other than PROVIDE_FORM_SINGLE_APP ("1"), counts as not
		// single-app-only; for example "2" gives false.
		if(getProvideForm() == null) {
			return false;
		}
		else if(getProvideForm().equals(PROVIDE_FORM_SINGLE_APP)) {
			return true;
		}
		else
		{
			return false;
		}
	}
	
	/** アプリ配信の際に使用される定数 */
	public static final int APPLICATION_UPDATE = 1;
	/** アプリ配信の際に使用される定数 */
	public static final int APPLICATION_INSTALL = 0;
	
	
	/** ダウンロードして利用可能 */
	public static final String DL_FLG_DOWNLOADABLE = "1";
	/** 提供形態 単独アプリの提供 */
	public static final String PROVIDE_FORM_SINGLE_APP = "1";

	public String getDlUrl() {
		return dl_url;
	}
	public String getInstallLocation() {
		return install_location;
	}
	public String getCopyProtection() {
		return copyprotection;
	}
	
	
	public String getBinaryHash() {
		return binary_hash;
	}
	public void setDlUrl(String dl_url) {
		this.dl_url = dl_url;
	}
	public void setInstallLocation(String install_location) {
		this.install_location = install_location;
	}
	public void setCopyProtection(String copyprotection) {
		this.copyprotection = copyprotection;
	}

	
	/**
	 * Neither factory sets the binary hash, so it is null unless a caller supplies it.
	 */
	public void setBinaryHash(String binary_hash){
		this.binary_hash = binary_hash;
	}
	/**
	 * サイレントインストールか否かのターゲットフラグをセットする
	 * @param isSilent true:サイレントダウンロード, false:アプリマネージャ経由ダウンロード
	 */
	public void setIsSilent(boolean isSilent) {
		this.isSilent = isSilent;
	}
	/**
	 * サイレントインストールか否かのターゲットフラグを取得する
	 * @return true:サイレントダウンロード, false:アプリマネージャ経由ダウンロード
	 */
	public boolean getIsSilent() { return isSilent; }

	/**
	 * ダウンロード完了か否かのステータスをセットする。
	 * @param isReady true:ダウンロード完了, false:ダウンロード途中
	 */
	public void setIsReady(boolean isReady) { this.isReady = isReady; }
	/**
	 * ダウンロード完了か否かのステータスを取得する。
	 * @return true:ダウンロード完了, false:ダウンロード途中
	 */
	public boolean getIsReady() { return isReady; }

	/**
	 * ステータスバーのボタンからインスタールの場合のフラグ。
	 * @param easySettingFlag easysetting:true, manager:false.
	 * @param isAppRestore 機種変更で本体にインストール済みの場合のフラグ
	 */
	public void setEasySettingFlag(boolean easySettingFlag,boolean isAppRestore) {
		// Both flags are set together, so a caller changing the easy-setting flag must also pass
		// the restore flag or it will be overwritten.
		this.easySettingFlag = easySettingFlag;
		this.isAppRestore = isAppRestore;
	}
	/**
	 *ステータスバーのボタンからインスタールの場合のフラグ。
	 * @return easysetting:true, manager:false.
	 */
	public boolean getEasySettingFlag() { return easySettingFlag; }

	/**
	 *機種変更で本体にインストール済みの場合のフラグ
	 * @return downloaded:true, not downloaded:false.
	 */
	public boolean getIsAppRestore() { return isAppRestore; }

	/** ダウンロードステータス */
	public String download_status;
	/**
	 * The field is public, so callers can set it directly as well as through this setter.
	 */
	public void setDownloadStatus(String download_status) {
		this.download_status = download_status;
	}
	public String getDownloadStatus() {
		return download_status;
	}

	/** アプリ状態種別 */
	public String application_status;
	public void setApplicationStatus(String application_status) {
		this.application_status = application_status;
	}
	public String getApplicationStatus() {
		return application_status;
	}
	/**
	 * Copied from the XML delivery_root_type by createFromXApplication; cached instances leave it
	 * null.
	 */
	private String delivery_root_type;
	public String getDeliveryRootType() {
        return delivery_root_type;
    }
    public void setDeliveryRootType(String delivery_root_type) {
        this.delivery_root_type = delivery_root_type;
    }

    private String dt;
    public String getDt() {
        return dt;
    }
    public void setDt(String dt) {
        this.dt = dt;
    }

    /** パス期間チェックフラグ */
    private String passdayAplflg;
    public String getPassdayAplflg() {
        return passdayAplflg;
    }
    public void setPassdayAplflg(String passdayAplflg) {
        this.passdayAplflg = passdayAplflg;
    }

    /**
     * Filled from the XML rs_type; createFromCache never restores it.
     */
    private String rsType;
    public String getRsType() {
        return rsType;
    }
    public void setRsType(String rsType) {
        this.rsType = rsType;
    }
	
    /** 継続利用フラグ用 */
	public String deliveryKind;
	public String getDeliveryKind() {
		return deliveryKind;
	}
	public void setDeliveryKind(String deliveryKind) {
		this.deliveryKind = deliveryKind;
	}
	/** 継続利用フラグ用 */
	public String contractStatus;
	public String getContractStatus() {
		return contractStatus;
	}
	public void setContractStatus(String contractStatus) {
		this.contractStatus = contractStatus;
	}

	public String getRecommend() {
		return recommend;
	}

	public void setRecommend(String recommend) {
		this.recommend = recommend;
	}

	public String getTerms() {
		return terms;
	}

	public void setTerms(String terms) {
		this.terms = terms;
	}

	public void setConsentPurpose(String consent_purpose) {
		this.consent_purpose = consent_purpose;
	}

	public String getConsentPurpose() {
		return consent_purpose;
	}

	/**
	 * Joins the non-empty consent_contents of the options with "、". For example, the texts "A",
	 * "", null and "B" give "A、B". A null list returns early and keeps the previous value, while a
	 * list with no usable text sets the field to null.
	 */
	public void setConsentContents(List<XConsentOption> consent_contents) {
		if (null == consent_contents) {
			return;
		}

		String description = null;
		for (XConsentOption option : consent_contents) {
			if (null != option && !TextUtils.isEmpty(option.consent_contents)) {
				// Testing whether description is still empty works as a first-item check, because
				// only non-empty texts are ever appended.
				if (TextUtils.isEmpty(description)) {
					description = option.consent_contents;
				} else {
					description += "、" + option.consent_contents;
				}
			}
		}
		this.consent_contents = description;
	}

	public String getConsentContents() {
		return consent_contents;
	}

	public void setInformation(List<String> information) {
		this.information = information;
	}

	public List<String> getInformation() {
		return information;
	}

	public void setUserPurpose(List<String> user_purpose) {
		this.user_purpose = user_purpose;
	}

	public List<String> getUserPurpose() {
		return user_purpose;
	}

	public void setDestination(List<String> destination) {
		this.destination = destination;
	}

	public List<String> getDestination() {
		return destination;
	}

	public void setDetailUrl(String detail_url) {
		this.detail_url = detail_url;
	}

	public String getDetailUrl() {
		return detail_url;
	}

	/**
	 * Set only through this setter; neither factory touches it.
	 */
	public void setIsBgDomain(boolean isBgDomain) {
		this.isBgDomain = isBgDomain;
	}

	public boolean isBgDomain() {
		return isBgDomain;
	}
	
	/**
	 * メインカテゴリーIDを設定する
	 * @param mainCategory
	 */
	public void setMainCategory(String mainCategory) {
		// The three category ids and the rank are copied straight from the XML main_category,
		// sub_category, sub_sub_category and rank values.
		this.mainCategory = mainCategory;
	}
	
	/**
	 * メインカテゴリーIDを取得する
	 */
	public String getMainCategory() {
		return this.mainCategory;
	}
	
	/**
	 * サブカテゴリーIDを設定する
	 * @param subCategory
	 */
	public void setSubCategory(String subCategory) {
		this.subCategory = subCategory;
	}
	
	/**
	 * サブカテゴリーIDを取得する
	 */
	public String getSubCategory() {
		return this.subCategory;
	}
	
	/**
	 * サブ・サブカテゴリーIDを設定する
	 * @param subSubCategory
	 */
	public void setSubSubCategory(String subSubCategory) {
		this.subSubCategory = subSubCategory;
	}
	
	/**
	 * サブ・サブカテゴリーIDを取得する
	 */
	public String getSubSubCategory() {
		return this.subSubCategory;
	}
	
	/**
	 * 売り上げ順位を設定する
	 * @param rank
	 */
	public void setRank(String rank) {
		this.rank = rank;
	}
	
	/**
	 * 売り上げ順位を取得する
	 */
	public String getRank() {
		return this.rank;
	}

	
	/**高額課金アプリ*/
	private String amount;
	
	/**
	 * 高額課金アプリを取得する
	 */
	public String getAmount() {
		return amount;
	}
	/**
	 * 高額課金アプリを設定する
	 * @param amount
	 */
	public void setAmount(String amount) {
		// Copied from the XML amount by createFromXApplication; cached instances leave it null.
		this.amount = amount;
	}
	
	
}
