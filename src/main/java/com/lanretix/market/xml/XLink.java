/*
 * Holds the link_id and link_url text of one link element; XLinks builds one of these for each
 * link child through XMLParser.parseXML.
 */
package com.lanretix.market.xml;

import com.lanretix.market.exception.AppException;

import org.xmlpull.v1.XmlPullParser;

public class XLink extends XBase {
	public String link_id;
	public String link_url;

	@Override
	public void selector(XmlPullParser xpp) throws AppException {
		final String TAG_NAME = xpp.getName();
		// Children with other names fall through unread.
		if ("link_id".equals(TAG_NAME)) {
			link_id = XMLParser.getData(xpp);
		} else if ("link_url".equals(TAG_NAME)) {
			link_url = XMLParser.getData(xpp);
		}
	}

	@Override
	public String getSelfName() {
		final String TAG_SELF = "link";
		return TAG_SELF;
	}
}
