/*
 * Reads the seed and create_time children of a license element as raw strings; create_time is not
 * parsed as a time here, and an absent tag leaves null.
 */
package com.lanretix.market.xml;

import com.lanretix.market.exception.AppException;

import org.xmlpull.v1.XmlPullParser;

public class XLicense extends XBase {
	public String seed;
	public String create_time;

	@Override
	public void selector(XmlPullParser xpp) throws AppException {
		final String TAG_NAME = xpp.getName();
		if ("seed".equals(TAG_NAME)) {
			seed = XMLParser.getData(xpp);
		} else if ("create_time".equals(TAG_NAME)) {
			create_time = XMLParser.getData(xpp);
		}
	}

	@Override
	public String getSelfName() {
		final String TAG_SELF = "license";
		return TAG_SELF;
	}

}
