/*
 * Holds the values of a setting element as public fields, one per recognised child tag. selector
 * reads the current element's name and stores that child's text through XMLParser.getData. Only
 * control_request_interval and control_request_count are converted to numbers; every other value,
 * including periods, times, sizes and URLs, is kept as raw text. Tags it does not recognise are
 * ignored, and a repeated tag overwrites the earlier value.
 */
package com.lanretix.market.xml;

import com.lanretix.market.exception.AppException;

import org.xmlpull.v1.XmlPullParser;

/**
 * 設定情報のＸＭＬ
 */
public class XSetting extends XBase{

	/**
	 * Each String field stays null until its same-named tag is read; no default is supplied here.
	 */
	public	String update_interval_info;
	public	String get_newpac_interval_info;
	public	String get_notice_interval_info;
	public	String market_update_interval_info;
	public	String market_update_start_times;
	public	String market_update_end_times;
	/**
	 * Boxed types, so they stay null when the tag is absent, which keeps that case distinct from a
	 * received 0.
	 */
	public	Long control_request_interval;
	public	Integer control_request_count;
	public	String au_one_id_link;
	public	String captcha_auth_url;
	public	String market_consumer_key;
	public	String market_consumer_secret;
	public	String comment_guideline_url;
	public	String show_app_interval_info;
	public	String ad_delivery_interval_info;
	public	String ad_delivery_start_time;
	public	String ad_delivery_end_time;
	public	String applog_count;
	public	String bu_price;
	public	String catv_logo_url;
	public	String important_info_redirect_url;
	public	String important_info_redirect_premium_url;
	public	String login_help_url;
	public	String set_password_url;
	public	String au_wifi_url;
	public	String au_wifi_size;
	public	String applog_url;
	public	String lifelog_url;
	public	String cache_retention_period;
	public	String limit_free_space;
	public	String licenseauth_cache_period;
	public	String cp_licenseauth_cache_period;
	public	String foreign_licenseauth_period;
	public	String smartpass_authorize_period;
	public	String licenseauth_cache_keep_period;
	public	String licenseauth_cache_extend_period;

	/**
	 * Each branch compares the exact tag name and stores into the field of the same name; a tag
	 * not listed leaves every field unchanged.
	 */
	@Override
	public void selector(XmlPullParser xpp) throws AppException {
		final String nodeName = xpp.getName();
		if ("update_interval_info".equals(nodeName)) {
			update_interval_info = XMLParser.getData(xpp);
		} else if ("get_newpac_interval_info".equals(nodeName)) {
			get_newpac_interval_info = XMLParser.getData(xpp);
		} else if ("get_notice_interval_info".equals(nodeName)) {
			get_notice_interval_info = XMLParser.getData(xpp);
		} else if ("market_update_interval_info".equals(nodeName)) {
			market_update_interval_info = XMLParser.getData(xpp);
		} else if ("market_update_start_times".equals(nodeName)) {
			market_update_start_times = XMLParser.getData(xpp);
		} else if ("market_update_end_times".equals(nodeName)) {
			market_update_end_times = XMLParser.getData(xpp);
		} else if ("control_request_interval".equals(nodeName)) {
                // Long.valueOf turns 300 into 300L, while text it rejects, such as 5m or an empty
                // string, raises NumberFormatException. That exception is replaced by a new
                // AppException, so the failure leaves selector as the checked type declared there.
                // The field keeps its earlier value, and the new exception carries neither message
                // nor cause, so the rejected text is not passed on.
                try {
                    control_request_interval = Long.valueOf(XMLParser.getData(xpp));
                } catch (NumberFormatException e) {
                    throw new AppException();
                }
		} else if ("control_request_count".equals(nodeName)) {
		        // The count is converted the same way: 3 gives 3, while text outside the int
		        // range, such as 3000000000, also fails and becomes AppException.
		        try {
		            control_request_count = Integer.valueOf(XMLParser.getData(xpp));
                } catch (NumberFormatException e) {
                    throw new AppException();
                }
		} else if ("au_one_id_link".equals(nodeName)) {
			au_one_id_link = XMLParser.getData(xpp);
		} else if ("captcha_auth_url".equals(nodeName)) {
			captcha_auth_url = XMLParser.getData(xpp);
		} else if ("market_consumer_key".equals(nodeName)) {
		        market_consumer_key = XMLParser.getData(xpp);
		} else if ("market_consumer_secret".equals(nodeName)) {
		        market_consumer_secret = XMLParser.getData(xpp);
		} else if ("comment_guideline_url".equals(nodeName)) {
			comment_guideline_url = XMLParser.getData(xpp);
		} else if ("show_app_interval_info".equals(nodeName)) {
			show_app_interval_info = XMLParser.getData(xpp);
		} else if ("ad_delivery_interval_info".equals(nodeName)) {
			ad_delivery_interval_info = XMLParser.getData(xpp);
      } else if ("ad_delivery_start_time".equals(nodeName)) {
 			ad_delivery_start_time = XMLParser.getData(xpp);
		} else if ("ad_delivery_end_time".equals(nodeName)) {
			ad_delivery_end_time = XMLParser.getData(xpp);
		} else if ("applog_count".equals(nodeName)) {
			applog_count = XMLParser.getData(xpp);
		} else if ("bu_price".equals(nodeName)) {
			bu_price = XMLParser.getData(xpp);
		} else if ("catv_logo_url".equals(nodeName)) {
			catv_logo_url = XMLParser.getData(xpp);
		} else if ("important_info_redirect_url".equals(nodeName)) {
			important_info_redirect_url = XMLParser.getData(xpp);
		} else if ("important_info_redirect_premium_url".equals(nodeName)) {
			important_info_redirect_premium_url = XMLParser.getData(xpp);
		} else if ("login_help_url".equals(nodeName)) {
			login_help_url = XMLParser.getData(xpp);
		} else if ("set_password_url".equals(nodeName)) {
			set_password_url = XMLParser.getData(xpp);
		} else if ("au_wifi_url".equals(nodeName)) {
			au_wifi_url = XMLParser.getData(xpp);
		} else if ("au_wifi_size".equals(nodeName)) {
			au_wifi_size = XMLParser.getData(xpp);
		} else if ("applog_url".equals(nodeName)) {
			applog_url = XMLParser.getData(xpp);
		} else if ("lifelog_url".equals(nodeName)) {
			lifelog_url = XMLParser.getData(xpp);
		} else if ("cache_retention_period".equals(nodeName)) {
			cache_retention_period = XMLParser.getData(xpp);
		} else if ("limit_free_space".equals(nodeName)) {
			limit_free_space = XMLParser.getData(xpp);
		} else if ("licenseauth_cache_period".equals(nodeName)) {
			licenseauth_cache_period = XMLParser.getData(xpp);
		} else if ("cp_licenseauth_cache_period".equals(nodeName)) {
			cp_licenseauth_cache_period = XMLParser.getData(xpp);
		} else if ("foreign_licenseauth_period".equals(nodeName)) {
	    	foreign_licenseauth_period = XMLParser.getData(xpp);
		} else if ("smartpass_authorize_period".equals(nodeName)) {
			smartpass_authorize_period = XMLParser.getData(xpp);
		} else if ("licenseauth_cache_keep_period".equals(nodeName)) {
			licenseauth_cache_keep_period = XMLParser.getData(xpp);
		} else if ("licenseauth_cache_extend_period".equals(nodeName)) {
			licenseauth_cache_extend_period = XMLParser.getData(xpp);
		}
	}

	/**
	 * Returns setting, the same tag XRoot checks before handing a fresh XSetting to
	 * XMLParser.parseXML.
	 */
	@Override
	public String getSelfName() {
		return "setting";
	}
}
