/*
 * Captures five status strings from a specified_id_result element, each taken from the child tag
 * of the same name. Values are kept as raw text, unknown children are ignored, and a repeated
 * child overwrites the earlier one.
 */
package com.lanretix.market.xml;

import com.lanretix.market.exception.AppException;

import org.xmlpull.v1.XmlPullParser;

/**
 * 特定ＩＤ結果のＸＭＬ
 */
public class XSpecifiedIdResult extends XBase {

	public String account_status;
	public String apass_status;
	public String lifelog_status;
	public String license_result;
	public String apass_status_org;

	@Override
	public void selector(XmlPullParser xpp) throws AppException {
		final String nodeName = xpp.getName();
		if ("account_status".equals(nodeName)) {
			account_status = XMLParser.getData(xpp);
		} else if ("apass_status".equals(nodeName)) {
			apass_status = XMLParser.getData(xpp);
		} else if ("lifelog_status".equals(nodeName)) {
			lifelog_status = XMLParser.getData(xpp);
		} else if ("license_result".equals(nodeName)) {
			license_result = XMLParser.getData(xpp);
		} else if ("apass_status_org".equals(nodeName)) {
			apass_status_org = XMLParser.getData(xpp);
		}
	}

	/**
	 * Matches the tag XRoot uses to route here.
	 */
	@Override
	public String getSelfName() {
		return "specified_id_result";
	}

}
