/*
 * Reads the url and url_ad children of an important_point element as raw text; an absent child
 * leaves its field null, and a repeated one keeps the last value.
 */
package com.lanretix.market.xml;

import com.lanretix.market.exception.AppException;

import org.xmlpull.v1.XmlPullParser;

public class XImportant extends XBase {
	public String url;
	public String url_ad;

	@Override
	public void selector(XmlPullParser xpp) throws AppException {
		final String TAG_NAME = xpp.getName();
		if ("url".equals(TAG_NAME)) {
			url = XMLParser.getData(xpp);
		}
		if ("url_ad".equals(TAG_NAME)) {
			url_ad = XMLParser.getData(xpp);
		}
	}

	@Override
	public String getSelfName() {
		final String TAG_SELF = "important_point";
		return TAG_SELF;
	}

}
