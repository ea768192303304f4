/*
 * Keeps the text of the one child tag this status element recognises. Other children are ignored,
 * a repeated one overwrites, and the field stays null if it is absent.
 */
package com.lanretix.market.xml;

import com.lanretix.market.exception.AppException;

import org.xmlpull.v1.XmlPullParser;

/**
 * ステータス情報のＸＭＬ
 */
public class XStatus extends XBase{

	public String kddiCertified;

	@Override
	public void selector(final XmlPullParser xpp) throws AppException {
		final String nodeName = xpp.getName();
		if ("KDDICertified".equals(nodeName)) {
			kddiCertified = XMLParser.getData(xpp);
		}
	}

	@Override
	public String getSelfName() {
		return "status";
	}

}
