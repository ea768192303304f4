/*
 * Maps the children of a response's top-level element onto public fields, one field per recognised
 * tag. selector reads the name of the element the parser currently points at and compares it
 * against a fixed chain of tag strings. Plain values are read as text through XMLParser.getData.
 * Nested elements are passed with a fresh typed object to XMLParser.parseXML, whose return value
 * is cast back and stored. A field whose element never appears stays null (item_result stays 0),
 * unknown tags have no effect, and a tag seen twice keeps only its last value.
 */
package com.lanretix.market.xml;

import com.lanretix.market.exception.AppException;

import org.xmlpull.v1.XmlPullParser;

/**
 * 全てのＡＰＩのレスポンスで
 * 使用されるルートのＸＭＬ
 */
public class XRoot extends XBase{

	/** 結果のＸＭＬ */
	public XResult result;
	/** ユーザー情報のＸＭＬ */
	public XUser user;
	/** リンクのＸＭＬ */
	public XLinks links;
	/**  お知らせのＸＭＬ */
	public XNotices notices;
	/**  バージョンアップのＸＭＬ */
	public XVersionup versionup;
	/**  申請情報のＸＭＬ */
	public XReports reports;
	/** カテゴリー情報のＸＭＬ */
	public XCategories categories;
	/**  階層構造を表すＸＭＬ */
	public XParents parents;
	/**   アプリケーション情報のＸＭＬ */
	public XApplication application;
	/**   チェック情報のＸＭＬ */
	public XCheck check;
	/**   アプリケーションリストのＸＭＬ */
	public XApplications applications;
	/**   アップデートアプリケーションリストのＸＭＬ */
	public XUpdateApplications updateApplications;
	/**   インストールアプリケーションリストのＸＭＬ */
	public XInstallApplications installApplications;
	/** 　アイテムリストのＸＭＬ */
	public XList list;
	/**  ＴＯＰのＵＲＬ */
	public String topUrl;
	/**  ＴＯＰのＵＲＬ */
	public String topUrlBU;
	/**  ＴＯＰのＵＲＬ */
	public String topUrlSt;
	/** 購入ＵＲＬ */
	public String buUrl;
	/** プレミアムＵＲＬ */
	public String premiumUrl;
	/** ヘルプＵＲＬ */
	public String helpUrl;
	/** カテゴリー情報のＵＲＬ */
	public String category_url;
	/** ランキングＵＲＬ */
	public String ranking_url;
	/** 契約情報のＸＭＬ */
	public XAgreement agreement;
	/** ＤＬ情報のＸＭＬ*/
	public XDl dl;
	/** 購入情報のＸＭＬ */
	public XPurchase purchase;
	/** ステータス情報のＸＭＬ */
	public XStatus status;
	/** パーミッション情報のＸＭＬ */
	public XPermissions permissions;
	/** 設定情報のＸＭＬ */
	public XSetting setting;
	/** ライセンス情報のＸＭＬ */
	public XLicense license;
	/**  認証情報のＸＭＬ */
	public XAuth auth;
	/**  重要情報ＵＲＬのＸＭＬ */
	public XImportant important_point;
	/**  マーケットアップデート情報　*/
	public XMarketUpdateInfo market_update_info;
	/**  アプリケーションアップデート情報 */
    public XAplUpdateInfo apl_update_info;
    /**
     * Like the other fields down to advertisements, this is set only by the selector branch whose
     * tag equals the field name, and it stays null until then.
     */
    public XAuOneId auone_id;
    /**
     * pacs and pac come from two separate tags, so one response may set either, both or neither,
     * each independently of the other.
     */
    public XPacs pacs;
    public XPac pac;
    public XMonthlyBilling monthly_billing;
    public XItem item;
    /**
     * receipts and receipt likewise come from separate tags; only receipts uses the
     * inner-assignment form in selector, which changes what the field holds when parsing fails.
     */
    public XReceipts receipts;
    public XReceipt receipt;
    public XAdvetisements advertisements;

    /** 特定ＩＤ可フラグ */	public String specified_id_flg = null;
	/** パスワード情報 */ public XPasswordInfo password_info = null;
	/** 解約情報 */ public XCancelAccount cancel_account = null;
	/** 特定ＩＤ結果　*/ public XSpecifiedIdResult specified_id_result = null;
    /** サブＩＤ */
    public String sub_id;
    /** au one トークン　*/
    public String auonetoken;
    /** au one トークンシークレット　*/
    public String auoneSecrettoken;
    /** au one idの ユーザー情報　*/
    public XAuoneInfo auone_info;
    /**
     * Both are kept as the raw element text; pay_over_flg is not converted to a boolean or a
     * number here.
     */
    public String auoneid_client;
    public String pay_over_flg;
	/** コメント */
	public String comment = null;
	/**
	 * These four are filled from tags with the same names as the fields and stay null when those
	 * tags are absent.
	 */
	public XBuContract bu_contract;
	public XAppLogUser applog_user;
	public XCategoryIdList category_id_list;
	public XOtherCategory other_category;
    /** 広告ユーザー情報 */
    public XAdUser ad_user;

    /** 機種レスポンス情報  */
    public XModelResponse model_response;

    /** ターゲティング情報  */
    public XTargetingInfos targetinginfos;

	/** プリセット更新間隔情報のＸＭＬ */
	public XPresetUpdateIntervalInfo presetUpdateIntervalInfo;

	/* 結果の状態の格納 */
	public int item_result = 0;

		/** 電子マネー以外の決済手段情報のＸＭＬ */
	public XPayServices pay_services;
	/** プリセットアプリケーション情報*/
	public XApplicationsPreset applicationsPreset;
	/** アーティファクト情報 */
	public XArtifact artifact;
	/**
	 * Filled from the applications_type1 and applications_type2 tags; each is parsed into its own
	 * class, independent of the applications field.
	 */
	public XApplicationsType1 applicationsType1;
	public XApplicationsType2 applicationsType2;
	/** 夜間情報 */
	public XAplNightTimeInfo apl_nighttime_dl_info;
	/** 通常のPOPUP表示させないレジュームアプリ */
	public XNoPopupResumedApp no_popup_resumed_app;
	/** WIFIアップデート */
	public XAplWifiUpdateUnfo apl_wifi_update_info;
	/** アプリインストーラ情報 */
	public XInstallerApp installer_app;
	/** 支払い情報 */
	public XPayInfo pay_info;
	/** WebMoney情報 */
	public XWebmoneyInfo webmoney_info;
	/** リンク種別情報 */
	public XLinkType link_type;

	/**
	 * Filled from the backup_apl_dl_info tag; null when the response has none.
	 */
	public XBackupAplDlInfo backup_apl_dl_info;

	/** パスデイ情報 */
	public XPassdayInfo passday_info;

    /** 顧客情報 */
    public XCustomer customer;
	/** レイアウト情報 */
	public XLayoutInfo layout_info;

    /** ポイント情報　*/
    public XPointInfo point_info;
    /**
     * video_contents_info and book_contents_info come from same-named tags and are set
     * independently of each other.
     */
    public XVideoContentsInfo video_contents_info;
    public XBookContentsInfo book_contents_info;
    /**  電気使用量　*/
    public XElectricityUsage electricity_usage;

   /**
    * Dispatches with exact, case-sensitive comparison, so a tag such as Result or TOPURL matches
    * no branch and is ignored. Each branch fills exactly one field, and the tag strings are all
    * distinct, so the order of the chain does not change which field is set.
    */
   @Override
	public void selector(XmlPullParser xpp) throws AppException {
		// XmlPullParser.getName is null when the parser is not on a tag; because every comparison
		// puts the literal first, a null name matches nothing instead of throwing.
		final String nodeName = xpp.getName();
		if ("result".equals(nodeName)) {
			// The inner assignment stores the new XResult in the field before parseXML runs, and
			// the field is then replaced by parseXML's return value. If parseXML throws, result is
			// left holding that new object rather than its earlier value. The branches down to
			// list use the same form, as do receipts and preset_applications.
			result = (XResult) XMLParser.parseXML(xpp,result = new XResult());
		} else if ("user".equals(nodeName)) {
			user = (XUser) XMLParser.parseXML(xpp,user = new XUser());
		} else if ("links".equals(nodeName)) {
			links = (XLinks) XMLParser.parseXML(xpp,links = new XLinks());
		} else if ("notices".equals(nodeName)) {
			notices = (XNotices) XMLParser.parseXML(xpp,notices = new XNotices());
		} else if ("versionup".equals(nodeName)) {
			versionup = (XVersionup) XMLParser.parseXML(xpp,versionup = new XVersionup());
		} else if ("reports".equals(nodeName)) {
			reports = (XReports) XMLParser.parseXML(xpp,reports = new XReports());
		} else if ("categories".equals(nodeName)) {
			categories = (XCategories) XMLParser.parseXML(xpp,categories = new XCategories());
		} else if ("parents".equals(nodeName)) {
			parents = (XParents) XMLParser.parseXML(xpp,parents = new XParents());
		} else if ("application".equals(nodeName)) {
			application = (XApplication) XMLParser.parseXML(xpp,application = new XApplication());
		} else if ("check".equals(nodeName)) {
			check = (XCheck) XMLParser.parseXML(xpp,check = new XCheck());
		} else if ("applications".equals(nodeName)) {
			applications = (XApplications) XMLParser.parseXML(xpp,applications = new XApplications());
		} else if ("update_applications".equals(nodeName)) {
			updateApplications = (XUpdateApplications) XMLParser.parseXML(xpp,updateApplications = new XUpdateApplications());
		} else if ("install_applications".equals(nodeName)) {
			installApplications = (XInstallApplications) XMLParser.parseXML(xpp,installApplications = new XInstallApplications());
		} else if ("list".equals(nodeName)) {
			list = (XList) XMLParser.parseXML(xpp,list = new XList());
		} else if ("topurl".equals(nodeName)) {
			// Text children such as the URLs are stored exactly as getData returns them, with no
			// trimming or validation here.
			topUrl = XMLParser.getData(xpp);
		} else if ("topurl_bu".equals(nodeName)) {
			topUrlBU = XMLParser.getData(xpp);
		} else if ("topurl_st".equals(nodeName)) {
			topUrlSt = XMLParser.getData(xpp);
		} else if ("buurl".equals(nodeName)) {
			buUrl = XMLParser.getData(xpp);
		} else if ("premiumurl".equals(nodeName)) {
			premiumUrl = XMLParser.getData(xpp);
		} else if ("helpurl".equals(nodeName)) {
			helpUrl = XMLParser.getData(xpp);
		} else if ("category_url".equals(nodeName)) {
			category_url = XMLParser.getData(xpp);
		} else if ("ranking_url".equals(nodeName)) {
			ranking_url = XMLParser.getData(xpp);
		} else if ("agreement".equals(nodeName)) {
			// From here on most branches pass an unnamed new object, so if parseXML throws, the
			// assignment never happens and the field keeps what it held before.
			agreement = (XAgreement) XMLParser.parseXML(xpp,new XAgreement());
		} else if("dl".equals(nodeName)){
			dl = (XDl) XMLParser.parseXML(xpp,new XDl());
		} else if("purchase".equals(nodeName)){
			purchase = (XPurchase) XMLParser.parseXML(xpp,new XPurchase());
		} else if("status".equals(nodeName)){
			status = (XStatus) XMLParser.parseXML(xpp,new XStatus());
		} else if("permissions".equals(nodeName)){
			permissions = (XPermissions) XMLParser.parseXML(xpp,new XPermissions());
		} else if("setting".equals(nodeName)){
			setting = (XSetting) XMLParser.parseXML(xpp,new XSetting());
		} else if("license".equals(nodeName)){
			license = (XLicense) XMLParser.parseXML(xpp,new XLicense());
		} else if("auth".equals(nodeName)){
			auth = (XAuth) XMLParser.parseXML(xpp,new XAuth());
		}else if ("important_point".equals(nodeName)) {
			important_point = (XImportant) XMLParser.parseXML( xpp,  new XImportant());
		} else if ("market_update_info".equals(nodeName)) {
			market_update_info = (XMarketUpdateInfo) XMLParser.parseXML( xpp,  new XMarketUpdateInfo());
		} else if( "apl_update_info".equals(nodeName) ){
          apl_update_info = (XAplUpdateInfo) XMLParser.parseXML(xpp, new XAplUpdateInfo());
		} else if( "auone_id".equals(nodeName) ){
			auone_id = (XAuOneId) XMLParser.parseXML(xpp, new XAuOneId());
		} else if( "pacs".equals(nodeName) ){
			pacs = (XPacs) XMLParser.parseXML(xpp, new XPacs());
		} else if( "pac".equals(nodeName) ){
			pac = (XPac) XMLParser.parseXML(xpp, new XPac());
		} else if( "monthly_billing".equals(nodeName)) {
			monthly_billing = (XMonthlyBilling) XMLParser.parseXML(xpp, new XMonthlyBilling());
		} else if( "item".equals(nodeName)) {
			item = (XItem) XMLParser.parseXML(xpp, new XItem());
		} else if( "receipts".equals(nodeName)) {
			receipts = (XReceipts) XMLParser.parseXML(xpp, receipts = new XReceipts());
		} else if( "receipt".equals(nodeName)) {
			receipt = (XReceipt) XMLParser.parseXML(xpp, new XReceipt());
		} else if( "ad_user".equals(nodeName)) {
			ad_user = (XAdUser) XMLParser.parseXML(xpp, new XAdUser());
		} else if( "advertisements".equals(nodeName)) {
			advertisements = (XAdvetisements) XMLParser.parseXML(xpp, new XAdvetisements());
		} else if( "targetinginfos".equals(nodeName)) {
			targetinginfos = (XTargetingInfos) XMLParser.parseXML(xpp, new XTargetingInfos());
		} else if( "sub_id".equals(nodeName)) {
			sub_id = XMLParser.getData(xpp);
		} else if( "cp_auone_token".equals(nodeName)) {
			// The tags for these two fields carry a cp_ prefix and different wording from the
			// field names, so searching for a field name will not find its tag.
			auonetoken = XMLParser.getData(xpp);
		} else if( "cp_auone_token_secret".equals(nodeName)) {
			auoneSecrettoken = XMLParser.getData(xpp);
		} else if( "pay_info".equals(nodeName)) {
			pay_info = (XPayInfo) XMLParser.parseXML( xpp,new XPayInfo());
		} else if( "auone_info".equals(nodeName)) {
			auone_info = (XAuoneInfo) XMLParser.parseXML( xpp,new XAuoneInfo());
		} else if( "auoneid_client".equals(nodeName)) {
			auoneid_client = XMLParser.getData(xpp);
		} else if( "webmoney_info".equals(nodeName)) {
			webmoney_info = (XWebmoneyInfo) XMLParser.parseXML( xpp,new XWebmoneyInfo());
		} else if( "pay_over_flg".equals(nodeName)) {
			pay_over_flg = XMLParser.getData(xpp);
		} else if( "bu_contract".equals(nodeName)) {
			bu_contract = (XBuContract) XMLParser.parseXML( xpp,new XBuContract());
		} else if("applog_user".equals(nodeName)){
			applog_user = (XAppLogUser) XMLParser.parseXML(xpp, new XAppLogUser());
		} else if("category_id_list".equals(nodeName)){
			category_id_list = (XCategoryIdList) XMLParser.parseXML(xpp, new XCategoryIdList());
		} else if("other_category".equals(nodeName)){
			other_category = (XOtherCategory) XMLParser.parseXML(xpp, new XOtherCategory());
		} else if("model_resp".equals(nodeName)) {
	        model_response = (XModelResponse) XMLParser.parseXML(xpp, new XModelResponse());
		} else if( "specified_id_flg".equals(nodeName)) {
			specified_id_flg = XMLParser.getData(xpp);
		} else if( "preset_update_interval_info".equals(nodeName)) {
			presetUpdateIntervalInfo = (XPresetUpdateIntervalInfo) XMLParser.parseXML( xpp,  new XPresetUpdateIntervalInfo());
		} else if( "artifact_request".equals(nodeName)) {
			artifact = (XArtifact) XMLParser.parseXML( xpp,  new XArtifact());
		} else if ("pay_services".equals(nodeName)) {
	           pay_services = (XPayServices) XMLParser.parseXML( xpp,  new XPayServices());
		} else if ("preset_applications".equals(nodeName)) {
	           // The preset_applications tag fills applicationsPreset and uses the
	           // inner-assignment form described above.
	           applicationsPreset = (XApplicationsPreset) XMLParser.parseXML( xpp, applicationsPreset = new XApplicationsPreset());
		} else if ("password_info".equals(nodeName)) {
	           password_info = (XPasswordInfo) XMLParser.parseXML( xpp, new XPasswordInfo());
		} else if ("cancel_account".equals(nodeName)) {
	           cancel_account = (XCancelAccount) XMLParser.parseXML( xpp, new XCancelAccount());
		} else if ("specified_id_result".equals(nodeName)) {
	           specified_id_result = (XSpecifiedIdResult) XMLParser.parseXML( xpp, new XSpecifiedIdResult());
		}else if ("applications_type1".equals(nodeName)) {
			applicationsType1 = (XApplicationsType1) XMLParser.parseXML(xpp, new XApplicationsType1());
		}else if ("applications_type2".equals(nodeName)) {
			applicationsType2 = (XApplicationsType2) XMLParser.parseXML(xpp, new XApplicationsType2());
		} else if ("apl_nighttime_dl_info".equals(nodeName)) {
			apl_nighttime_dl_info = (XAplNightTimeInfo) XMLParser.parseXML(xpp, new XAplNightTimeInfo());
		} else if ("no_popup_resumed_app".equals(nodeName)) {
			no_popup_resumed_app = (XNoPopupResumedApp) XMLParser.parseXML(xpp, new XNoPopupResumedApp());
		} else if ("apl_wifi_update_info".equals(nodeName)) {
			apl_wifi_update_info = (XAplWifiUpdateUnfo) XMLParser.parseXML(xpp, new XAplWifiUpdateUnfo());
		} else if ("installer_app".equals(nodeName)) {
			installer_app = (XInstallerApp) XMLParser.parseXML(xpp, new XInstallerApp());
		} else if ("comment".equals(nodeName)) {
			comment = XMLParser.getData(xpp);
		} else if("item_result".equals(nodeName)) {
			// Integer.parseInt turns the text 2 into 2, but text it rejects, such as abc or an
			// empty string, throws NumberFormatException. That exception is unchecked and passes
			// through as it is, rather than being turned into AppException. Without an item_result
			// tag the field keeps its default of 0.
			item_result = Integer.parseInt(XMLParser.getData(xpp));
		} else if("backup_apl_dl_info".equals(nodeName)){
			backup_apl_dl_info = (XBackupAplDlInfo) XMLParser.parseXML(xpp, new XBackupAplDlInfo());
		} else if ("passday_info".equals(nodeName)) {
			passday_info = (XPassdayInfo) XMLParser.parseXML(xpp, new XPassdayInfo());
		} else if ("customer".equals(nodeName)) {
			customer = (XCustomer) XMLParser.parseXML(xpp, new XCustomer());
		} else if ("layout_info".equals(nodeName)) {
			layout_info = (XLayoutInfo) XMLParser.parseXML(xpp, new XLayoutInfo());
		} else if ("electricity_usage".equals(nodeName)) {
			electricity_usage = (XElectricityUsage) XMLParser.parseXML(xpp, new XElectricityUsage());
		} else if( "point_info".equals(nodeName) ){
			point_info = (XPointInfo) XMLParser.parseXML(xpp, new XPointInfo());
		} else if( "video_contents_info".equals(nodeName) ){
			video_contents_info = (XVideoContentsInfo) XMLParser.parseXML(xpp, new XVideoContentsInfo());
		} else if( "book_contents_info".equals(nodeName) ){
			book_contents_info = (XBookContentsInfo) XMLParser.parseXML(xpp, new XBookContentsInfo());
		} else if( "link_type".equals(nodeName)) {
			link_type = (XLinkType) XMLParser.parseXML( xpp,  new XLinkType());
		}
	}

	/**
	 * Returns the fixed node name root, following the convention of the child classes, whose names
	 * match the tags that route to them here, for example setting for XSetting.
	 */
	@Override
	public String getSelfName() {
		return "root";
	}

}
