/*
 * Reads the type and layout children of a layout_info element into two strings; other children are
 * ignored, and a later duplicate replaces an earlier value.
 */
package com.lanretix.market.xml;

import com.lanretix.market.exception.AppException;

import org.xmlpull.v1.XmlPullParser;

public class XLayoutInfo extends XBase {
	public String type;
	public String layout;

	@Override
	public void selector(XmlPullParser xpp) throws AppException {
		final String TAG_NAME = xpp.getName();
		if ("type".equals(TAG_NAME)) {
			type = XMLParser.getData(xpp);
		} else if ("layout".equals(TAG_NAME)) {
			layout = XMLParser.getData(xpp);
		}
	}

	@Override
	public String getSelfName() {
		final String TAG_SELF = "layout_info";
		return TAG_SELF;
	}

}
