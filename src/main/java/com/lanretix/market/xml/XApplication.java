/*
 * Maps one application XML element onto public fields. Most children become raw strings, while
 * screenshots, permissions, consent_list, user_information and rate_call are parsed into their own
 * nested objects. selector is called once for each child element. It compares the tag name against
 * a long chain of constants, then either copies the element's text with XMLParser.getData or
 * passes the parser and a new nested object to XMLParser.parseXML. Tags outside the chain are
 * ignored, so a field whose child is missing stays null. Nothing is converted or validated; every
 * value stays as the XML sent it.
 */
package com.lanretix.market.xml;

import com.lanretix.market.exception.AppException;

import org.xmlpull.v1.XmlPullParser;

public class XApplication extends XBase {
	/**
	 * Public, unlike most tag constants here, and returned by getSelfName as the name of the
	 * element this object represents.
	 */
	public static final String TAG_SELF = "application";
	private static final String TAG_APPLICATION_ID = "application_id";
	private static final String TAG_APPLICATION_NAME = "application_name";
	private static final String TAG_APPLICATION_VERSION = "application_version";
	private static final String TAG_APPLICATION_VERSION_CODE = "application_version_code";
	private static final String TAG_DATA_SIZE = "data_size";
	private static final String TAG_SUPPORT_VERSION = "support_version";
	private static final String TAG_SUPPORT_VERSION_UPPER = "support_version_upper";
	private static final String TAG_RELEASE_DATE = "release_date";
	private static final String TAG_PACKAGE_NAME = "package_name";
	private static final String TAG_SIGNATURE = "signature";
	private static final String TAG_DOWNLOAD_FLG = "download_flg";
	private static final String TAG_PRICE_TYPE = "price_type";
	private static final String TAG_PRICE = "price";
	private static final String TAG_FEEDBACK_AVERAGE = "feedback_average";
	private static final String TAG_FEEDBACK_TOTAL = "feedback_total";
	private static final String TAG_SHOULDER = "shoulder";
	private static final String TAG_COMMENT_TOTAL = "comment_total";
	private static final String TAG_CONTENTS = "contents";
	private static final String TAG_SCREEN_SHOTS = "screenshots";
	private static final String TAG_COOLING_OFF = "cooling_off";
	private static final String TAG_CREATOR = "creator";
	private static final String TAG_CREATOR_URL = "creator_url";
	private static final String TAG_CREATOR_MAIL = "creator_mail";
	private static final String TAG_ICON_URL = "icon_url";
	private static final String TAG_DOWNLOAD_URL = "download_url";
	/**
	 * The tag public is a Java keyword and cannot be a field name, so selector stores its text in
	 * public_flag.
	 */
	private static final String TAG_PUBLIC = "public";
	private static final String TAG_DEL = "del";
	private static final String TAG_AGREEMENT_URL = "agreement_url";
	private static final String TAG_DELIVERY_TYPE = "delivery_type";
	private static final String TAG_SDA_FLG = "sda_flg";
	private static final String TAG_ASK_FLG = "ask_flg";
	private static final String TAG_INSTALL_FLG = "install_flg";
	private static final String TAG_METHOD_FLG = "method_flg";
	private static final String TAG_PAC_ACC = "pac_account_flg";
	/**
	 * Tags are compared with case-sensitive equals, so mixed-case names like SampleOption and
	 * ToolOption must match the XML exactly; sampleoption, for instance, would be ignored.
	 */
	private static final String TAG_SAMPLE_OPTION = "SampleOption";
	private static final String TAG_TOOL_OPTION = "ToolOption";
	private static final String TAG_PAC_MONTHLY_ACC = "pac_monthly_account_flg";
	private static final String TAG_KDDI_CERTIFIED = "KDDICertified";
	private static final String TAG_PERMISSIONS = "permissions";
	private static final String TAG_CAMPAIGN_FLG = "campaign_flg";
	private static final String TAG_CAMPAIGN_START_DATE = "campaign_start_date";
	private static final String TAG_CAMPAIGN_END_DATE = "campaign_end_date";
	private static final String TAG_CAMPAIGN_PERIOD = "campaign_period";
	private static final String TAG_HIDDEN = "hidden";
	private static final String TAG_INSERT_DATE = "insert_date";
	private static final String TAG_APL_DL_FLG = "apl_dl_flg";
	private static final String TAG_PROVIDE_FORM = "provide_form";
	private static final String TAG_PROVIDE_TARGET = "provide_target";
	private static final String TAG_BU_EXIST_FLG = "bu_exist_flg";
	private static final String TAG_DL_URL = "dl_url";
	private static final String TAG_INSTALL_LOCATION = "install_location";
	/**
	 * Matches the copyprotection tag, whose text fills the copyprotection field.
	 */
	private static final String TAG_ASS_CODE = "copyprotection";
	/**
	 * This constant and those from TAG_USER_INFORMATION through TAG_CONTRACT_STATUS are public, so
	 * other classes can use the same tag strings.
	 */
	public static final String TAG_SILENT_INSTALL_APL_FLG = "silent_install_apl_flg";
	private static final String TAG_CONSENT_LIST = "consent_list";
	private static final String TAG_DOWNLOAD_DATE = "download_date";
	public static final String TAG_USER_INFORMATION = "user_information";
	public static final String TAG_RATECALL = "rate_call";
	public static final String TAG_DOWNLOAD_STATUS="download_status";
	public static final String TAG_APPLICATION_STATUS="application_status";
	public static final String TAG_DELIVERY_ROOT_TYPE = "delivery_root_type";
	public static final String TAG_DT = "dt";
	public static final String TAG_RS_TYPE = "rs_type";
	public static final String TAG_PASSDAY_APLFLG="passday_aplflg";
	public static final String TAG_DELIVERY_KIND="delivery_kind";
	public static final String TAG_CONTRACT_STATUS="contract_status";
	private static final String TAG_RECOMMEND = "recommend";
	private static final String TAG_TERMS = "terms";
	private static final String TAG_INITIAL_SETTING_APL_FLG = "initial_setting_apl_flg";
	private static final String TAG_MAIN_CATEGORY = "main_category";
	private static final String TAG_SUB_CATEGORY = "sub_category";
	private static final String TAG_SUB_SUB_CATEGORY = "sub_sub_category";
	private static final String TAG_RANK = "rank";
	private static final String TAG_AMOUNT = "amount";

	/**
	 * Each String field holds its child's text exactly as received, never converted to a number,
	 * date or boolean. It stays null when that child is absent.
	 */
	public String application_id;
	public String application_name;
	public String application_version;
	/**
	 * Kept as text, so comparing two codes as strings is lexical: "9".compareTo("10") is positive
	 * even though 9 is less than 10.
	 */
	public String application_version_code;
	public String data_size;
	/**
	 * support_version and support_version_upper are filled independently; nothing checks that the
	 * lower value is below the upper one.
	 */
	public String support_version;
	public String support_version_upper;
	/**
	 * release_date and the other date fields are unparsed strings, so their format is whatever the
	 * XML carries.
	 */
	public String release_date;
	public String package_name;
	public String signature;
	/**
	 * download_flg and the other flag fields hold the flag text as sent; this class gives
	 * particular values no meaning.
	 */
	public String download_flg;
	public String price_type;
	/**
	 * Stored without validation, so an empty or non-numeric price passes through selector
	 * unchanged.
	 */
	public String price;
	public String feedback_average;
	public String feedback_total;
	public String shoulder;
	public String comment_total;
	public String contents;
	/**
	 * Built by a nested parse of the screenshots element rather than read as text; it is null
	 * until that element appears.
	 */
	public XScreenShots screenshots;
	public String cooling_off;
	public String creator;
	public String creator_url;
	public String creator_mail;
	public String icon_url;
	public String download_url;
	public String public_flag;
	public String del;
	public String agreement_url;
	public String delivery_type;
	public String sda_flg;
	public String ask_flg;
	public String install_flg;
	public String method_flg;
	public String pac_account_flg;
	public String sampleOption;
	public String toolOption;
	public String pac_monthly_account_flg;
	public String kddiCertified;
	/**
	 * A nested object from the permissions element, built the same way as screenshots.
	 */
	public XPermissions permissions;
	/**
	 * The campaign values are independent strings; nothing here checks that the start date
	 * precedes the end date or agrees with campaign_period.
	 */
	public String campaign_flg;
	public String campaign_start_date;
	public String campaign_end_date;
	public String campaign_period;
	public String hidden;
	public String insert_date;
	public String apl_dl_flg;
	public String provide_form;
	public String provide_target;
	public String bu_exist_flg;
	/**
	 * dl_url and download_url come from separate tags into separate fields; reading one never sets
	 * the other.
	 */
	public String dl_url;
	public String install_location;
	public String copyprotection;
	public String silent_install_apl_flg;
	/**
	 * consent_list, user_information and rate_call are nested objects. Each is set from the value
	 * parseXML returns when its element is read, and is null otherwise.
	 */
	public XConsentList consent_list;
	public String download_date;
	public XUserInformation user_information;
	public XRateCall rate_call;
	public String download_status;
	public String application_status;
	public String delivery_root_type;
	public String dt;
	public String rs_type;
	public String passday_aplflg;
	public String delivery_kind;
	public String contract_status;
	public String recommend;
	public String terms;
	public String initial_setting_apl_flg;
	/**
	 * The three category levels are stored separately, with no check that a sub_category belongs
	 * to its main_category.
	 */
	public String main_category;
	public String sub_category;
	public String sub_sub_category;
	public String rank;
	public String amount;
	
	@Override
	public void selector(XmlPullParser xpp) throws AppException {
		if (TAG_APPLICATION_ID.equals(xpp.getName())) {
			application_id = XMLParser.getData(xpp);
		} else if (TAG_APPLICATION_NAME.equals(xpp.getName())) {
			application_name = XMLParser.getData(xpp);
		} else if (TAG_APPLICATION_VERSION.equals(xpp.getName())) {
			application_version = XMLParser.getData(xpp);
		} else if (TAG_APPLICATION_VERSION_CODE.equals(xpp.getName())) {
			application_version_code = XMLParser.getData(xpp);
		} else if (TAG_DATA_SIZE.equals(xpp.getName())) {
			data_size = XMLParser.getData(xpp);
		} else if (TAG_SUPPORT_VERSION.equals(xpp.getName())) {
			support_version = XMLParser.getData(xpp);
		} else if (TAG_SUPPORT_VERSION_UPPER.equals(xpp.getName())) {
			support_version_upper = XMLParser.getData(xpp);
		} else if (TAG_RELEASE_DATE.equals(xpp.getName())) {
			release_date = XMLParser.getData(xpp);
		} else if (TAG_PACKAGE_NAME.equals(xpp.getName())) {
			package_name = XMLParser.getData(xpp);
		} else if (TAG_SIGNATURE.equals(xpp.getName())) {
			signature = XMLParser.getData(xpp);
		} else if (TAG_DOWNLOAD_FLG.equals(xpp.getName())) {
			download_flg = XMLParser.getData(xpp);
		} else if (TAG_PRICE_TYPE.equals(xpp.getName())) {
			price_type = XMLParser.getData(xpp);
		} else if (TAG_PRICE.equals(xpp.getName())) {
			price = XMLParser.getData(xpp);
		} else if (TAG_FEEDBACK_AVERAGE.equals(xpp.getName())) {
			feedback_average = XMLParser.getData(xpp);
		} else if (TAG_FEEDBACK_TOTAL.equals(xpp.getName())) {
			feedback_total = XMLParser.getData(xpp);
		} else if (TAG_SHOULDER.equals(xpp.getName())) {
			shoulder = XMLParser.getData(xpp);
		} else if (TAG_COMMENT_TOTAL.equals(xpp.getName())) {
			comment_total = XMLParser.getData(xpp);
		} else if (TAG_CONTENTS.equals(xpp.getName())) {
			contents = XMLParser.getData(xpp);
		} else if (TAG_SCREEN_SHOTS.equals(xpp.getName())) {
			// Creates an empty XScreenShots for parseXML to fill, then keeps whatever parseXML
			// returns, cast to XScreenShots; a null return leaves screenshots null.
			screenshots = new XScreenShots();
			screenshots = (XScreenShots) XMLParser.parseXML(xpp, screenshots);
		} else if (TAG_COOLING_OFF.equals(xpp.getName())) {
			cooling_off = XMLParser.getData(xpp);
		} else if (TAG_CREATOR.equals(xpp.getName())) {
			creator = XMLParser.getData(xpp);
		} else if (TAG_CREATOR_URL.equals(xpp.getName())) {
			creator_url = XMLParser.getData(xpp);
		} else if (TAG_KDDI_CERTIFIED.equals(xpp.getName())) {
			kddiCertified = XMLParser.getData(xpp);
		} else if (TAG_CREATOR_MAIL.equals(xpp.getName())) {
			creator_mail = XMLParser.getData(xpp);
		} else if (TAG_ICON_URL.equals(xpp.getName())) {
			icon_url = XMLParser.getData(xpp);
		} else if (TAG_DOWNLOAD_URL.equals(xpp.getName())) {
			download_url = XMLParser.getData(xpp);
		} else if (TAG_PUBLIC.equals(xpp.getName())) {
			public_flag = XMLParser.getData(xpp);
		} else if (TAG_DEL.equals(xpp.getName())) {
			del = XMLParser.getData(xpp);
		} else if (TAG_AGREEMENT_URL.equals(xpp.getName())) {
			agreement_url = XMLParser.getData(xpp);
		} else if (TAG_DELIVERY_TYPE.equals(xpp.getName())) {
			delivery_type = XMLParser.getData(xpp);
		} else if (TAG_SDA_FLG.equals(xpp.getName())) {
			sda_flg = XMLParser.getData(xpp);
		} else if (TAG_ASK_FLG.equals(xpp.getName())) {
			ask_flg = XMLParser.getData(xpp);
		} else if (TAG_INSTALL_FLG.equals(xpp.getName())) {
			install_flg = XMLParser.getData(xpp);
		} else if (TAG_METHOD_FLG.equals(xpp.getName())) {
			method_flg = XMLParser.getData(xpp);
		} else if (TAG_PAC_ACC.equals(xpp.getName())) {
			pac_account_flg = XMLParser.getData(xpp);
		} else if (TAG_SAMPLE_OPTION.equals(xpp.getName())) {
			sampleOption = XMLParser.getData(xpp);
		} else if (TAG_TOOL_OPTION.equals(xpp.getName())) {
			toolOption = XMLParser.getData(xpp);
		} else if (TAG_PAC_MONTHLY_ACC.equals(xpp.getName())) {
			pac_monthly_account_flg = XMLParser.getData(xpp);
		} else if (TAG_PERMISSIONS.equals(xpp.getName())) {
			// Follows the screenshots pattern: a fresh XPermissions is passed to parseXML, and the
			// returned object, cast back, becomes the field.
			permissions = new XPermissions();
			permissions = (XPermissions) XMLParser.parseXML(xpp, permissions);
		} else if (TAG_CAMPAIGN_FLG.equals(xpp.getName())) {
			campaign_flg = XMLParser.getData(xpp);
		} else if (TAG_CAMPAIGN_START_DATE.equals(xpp.getName())) {
			campaign_start_date = XMLParser.getData(xpp);
		} else if (TAG_CAMPAIGN_END_DATE.equals(xpp.getName())) {
			campaign_end_date = XMLParser.getData(xpp);
		} else if (TAG_CAMPAIGN_PERIOD.equals(xpp.getName())) {
			campaign_period = XMLParser.getData(xpp);
		} else if (TAG_HIDDEN.equals(xpp.getName())) {
			hidden = XMLParser.getData(xpp);
		} else if (TAG_INSERT_DATE.equals(xpp.getName())) {
			insert_date = XMLParser.getData(xpp);
		} else if (TAG_APL_DL_FLG.equals(xpp.getName())) {
			apl_dl_flg = XMLParser.getData(xpp);
		} else if (TAG_PROVIDE_FORM.equals(xpp.getName())) {
			provide_form = XMLParser.getData(xpp);
		} else if (TAG_PROVIDE_TARGET.equals(xpp.getName())) {
			provide_target = XMLParser.getData(xpp);
		} else if (TAG_BU_EXIST_FLG.equals(xpp.getName())) {
			bu_exist_flg = XMLParser.getData(xpp);
		} else if (TAG_DL_URL.equals(xpp.getName())) {
			dl_url = XMLParser.getData(xpp);
		} else if (TAG_INSTALL_LOCATION.equals(xpp.getName())) {
			install_location = XMLParser.getData(xpp);
		} else if (TAG_ASS_CODE.equals(xpp.getName())) {
			copyprotection = XMLParser.getData(xpp);
		} else if (TAG_SILENT_INSTALL_APL_FLG.equals(xpp.getName())) {
			// Its tag constant is public, but like the others the text is stored as a plain
			// string.
			silent_install_apl_flg = XMLParser.getData(xpp);
		}else if (TAG_CONSENT_LIST.equals(xpp.getName())) {
			// The field ends up holding the object parseXML returns for the consent_list element,
			// cast to XConsentList.
			consent_list = new XConsentList();
			consent_list = (XConsentList) XMLParser.parseXML(xpp, new XConsentList());
		}else if(TAG_DOWNLOAD_DATE.equals(xpp.getName())){
			download_date = XMLParser.getData(xpp);
		}else if (TAG_USER_INFORMATION.equals(xpp.getName())) {
			// user_information and rate_call below follow the same nested-parse pattern, each
			// keeping the object parseXML returns.
			user_information = new XUserInformation();
			user_information = (XUserInformation) XMLParser.parseXML(xpp, user_information);
		}else if (TAG_RATECALL.equals(xpp.getName())) {
			rate_call = new XRateCall();
			rate_call = (XRateCall) XMLParser.parseXML(xpp, rate_call);
		}else if (TAG_DOWNLOAD_STATUS.equals(xpp.getName())) {
			// The status values are stored as raw text; nothing here maps them to constants.
			download_status = XMLParser.getData(xpp);
		} else if (TAG_APPLICATION_STATUS.equals(xpp.getName())) {
			application_status = XMLParser.getData(xpp);
		} else if (TAG_DELIVERY_ROOT_TYPE.equals(xpp.getName())) {
			delivery_root_type = XMLParser.getData(xpp);
		} else if (TAG_DT.equals(xpp.getName())) {
			dt = XMLParser.getData(xpp);
		} else if (TAG_RS_TYPE.equals(xpp.getName())) {
			rs_type = XMLParser.getData(xpp);
		} else if (TAG_PASSDAY_APLFLG.equals(xpp.getName())) {
			passday_aplflg = XMLParser.getData(xpp);
		} else if (TAG_DELIVERY_KIND.equals(xpp.getName())) {
			delivery_kind = XMLParser.getData(xpp);
		} else if (TAG_CONTRACT_STATUS.equals(xpp.getName())) {
			contract_status = XMLParser.getData(xpp);
		} else if (TAG_RECOMMEND.equals(xpp.getName())) {
			recommend = XMLParser.getData(xpp);
		} else if (TAG_TERMS.equals(xpp.getName())) {
			terms = XMLParser.getData(xpp);
		} else if (TAG_INITIAL_SETTING_APL_FLG.equals(xpp.getName())) {
			initial_setting_apl_flg = XMLParser.getData(xpp);
		} else if (TAG_MAIN_CATEGORY.equals(xpp.getName())) {
			main_category = XMLParser.getData(xpp);
		} else if (TAG_SUB_CATEGORY.equals(xpp.getName())) {
			sub_category = XMLParser.getData(xpp);
		} else if (TAG_SUB_SUB_CATEGORY.equals(xpp.getName())) {
			sub_sub_category = XMLParser.getData(xpp);
		} else if (TAG_RANK.equals(xpp.getName())) {
			// rank and amount are the last branches. Their text is stored unconverted, so a
			// missing element leaves them null.
			rank = XMLParser.getData(xpp);
		} else if (TAG_AMOUNT.equals(xpp.getName())) {
			amount = XMLParser.getData(xpp);
		}
	}

	@Override
	public String getSelfName() {
		return TAG_SELF;
	}
}
