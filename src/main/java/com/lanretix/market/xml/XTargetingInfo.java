/*
 * Holds one targeting entry read from a targetinginfo element: its id, message, URL and delivery
 * date, each stored as the raw text of the same-named child tag, with no date parsing.
 */
package com.lanretix.market.xml;

import com.lanretix.market.exception.AppException;

import org.xmlpull.v1.XmlPullParser;

/**
 * ターゲティング情報のＸＭＬ
 */
public class XTargetingInfo extends XBase {

	public String targetinginfo_id;
	public String targetinginfo_message;
	public String targetinginfo_url;
	public String targetinginfo_delivery_date;

	/**
	 * Unrecognised children are ignored and a repeated child replaces the earlier value; absent
	 * ones leave their field null.
	 */
	@Override
	public void selector(XmlPullParser xpp) throws AppException {
		final String nodeName = xpp.getName();
		if ("targetinginfo_id".equals(nodeName)) {
			targetinginfo_id = XMLParser.getData(xpp);
		} else if ("targetinginfo_message".equals(nodeName)) {
			targetinginfo_message = XMLParser.getData(xpp);
		} else if ("targetinginfo_url".equals(nodeName)) {
			targetinginfo_url = XMLParser.getData(xpp);
		} else if ("targetinginfo_delivery_date".equals(nodeName)) {
			targetinginfo_delivery_date = XMLParser.getData(xpp);
		}
	}

	@Override
	public String getSelfName() {
		return "targetinginfo";
	}

}
