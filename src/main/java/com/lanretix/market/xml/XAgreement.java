/*
 * Maps an agreement XML element onto its url and update_date text values.
 */
package com.lanretix.market.xml;

import com.lanretix.market.exception.AppException;

import org.xmlpull.v1.XmlPullParser;

public class XAgreement extends XBase {
	private static final String TAG_SELF = "agreement";
	private static final String TAG_URL = "url";
	private static final String TAG_UPDATE_DATE = "update_date";

	public String url;
	public String update_date;

	@Override
	public void selector(XmlPullParser xpp) throws AppException {
		if (TAG_URL.equals(xpp.getName())) {
			url = XMLParser.getData(xpp);
		} else if (TAG_UPDATE_DATE.equals(xpp.getName())) {
			update_date = XMLParser.getData(xpp);
		}
	}

	@Override
	public String getSelfName() {
		return TAG_SELF;
	}

}
