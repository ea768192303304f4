/*
 * Maps a bu_contract element onto ten string fields covering flags, contract and cancel dates, and
 * an access time. selector reads the tag name once and walks an if-else chain of constants,
 * storing the text from XMLParser.getData in the matching field. Absent tags leave their field
 * null, a repeated tag overwrites the earlier value, and unknown tags are skipped. Flags and dates
 * stay text, because nothing here converts them.
 */
package com.lanretix.market.xml;

import com.lanretix.market.exception.AppException;

import org.xmlpull.v1.XmlPullParser;

public class XBuContract extends XBase {

	private static final String TAG_SELF = "bu_contract";
	private static final String TAG_BU_FLG = "bu_flg";
	private static final String TAG_LIFE_LOG_FLG = "life_log_flg";
	private static final String TAG_APP_LOG_FLG = "app_log_flg";
	private static final String TAG_BU_CONTRACT_DATE = "bu_contract_date";
	private static final String TAG_BU_CANCEL_DATE = "bu_cancel_date";
	private static final String TAG_ACCESS_TIME = "access_time";
	private static final String TAG_IMPORTANT_INF_DISP_FLG = "important_inf_disp_flg";
	private static final String TAG_INTERIM_REGIST_FLG = "interim_regist_flg";
	private static final String TAG_BUNDLE_FLG = "bundle_flg";
	private static final String TAG_APP_LOG_DISP_FLG = "app_log_disp_flg";

	/**
	 * All ten values are raw strings from getData, so a caller must interpret flag values such as
	 * "0" or "1" itself.
	 */
	public String bu_flg;
	public String life_log_flg;
	public String app_log_flg;
	public String bu_contract_date;
	public String bu_cancel_date;
	public String access_time;
	public String important_inf_disp_flg;
	public String interim_regist_flg;
	public String bundle_flg;
	public String app_log_disp_flg;

	/**
	 * AppException can only arise from XMLParser.getData, since no branch throws anything else.
	 */
	public void selector(XmlPullParser xpp) throws AppException {

		// The name is fetched once and reused for all ten comparisons instead of calling getName
		// in every test.
		final String tagName = xpp.getName();

		if (TAG_BU_FLG.equals(tagName)) {
			bu_flg = XMLParser.getData(xpp);
		}
		else if (TAG_LIFE_LOG_FLG.equals(tagName)) {
			life_log_flg = XMLParser.getData(xpp);
		}
		else if (TAG_APP_LOG_FLG.equals(tagName)) {
			app_log_flg = XMLParser.getData(xpp);
		}
		else if (TAG_BU_CONTRACT_DATE.equals(tagName)) {
			bu_contract_date = XMLParser.getData(xpp);
		}
		else if (TAG_BU_CANCEL_DATE.equals(tagName)) {
			bu_cancel_date = XMLParser.getData(xpp);
		}
		else if (TAG_ACCESS_TIME.equals(tagName)) {
			access_time = XMLParser.getData(xpp);
		}
		else if (TAG_IMPORTANT_INF_DISP_FLG.equals(tagName)) {
			important_inf_disp_flg = XMLParser.getData(xpp);
		}
		else if (TAG_INTERIM_REGIST_FLG.equals(tagName)) {
			interim_regist_flg = XMLParser.getData(xpp);
		}
		else if (TAG_BUNDLE_FLG.equals(tagName)) {
			bundle_flg = XMLParser.getData(xpp);
		}
		else if (TAG_APP_LOG_DISP_FLG.equals(tagName)) {
			app_log_disp_flg = XMLParser.getData(xpp);
		}
	}

	/**
	 * Returns bu_contract, the element name this mapper stands for.
	 */
	public String getSelfName() {
		return TAG_SELF;
	}
}
