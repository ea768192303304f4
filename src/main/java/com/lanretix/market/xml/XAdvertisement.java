/*
 * Maps one advertisement XML element onto four public string fields, taken from its ad_id,
 * ad_message, ad_url and ad_delivery_date children.
 */
package com.lanretix.market.xml;

import com.lanretix.market.exception.AppException;

import org.xmlpull.v1.XmlPullParser;

public class XAdvertisement extends XBase {
	private static final String TAG_SELF = "advertisement";
	private static final String TAG_AD_ID = "ad_id";
	private static final String TAG_AD_MESSAGE = "ad_message";
	private static final String TAG_AD_URL = "ad_url";
	private static final String TAG_AD_DELIVERY_DATE = "ad_delivery_date";

	public String ad_id;
	public String ad_message;
	public String ad_url;
	public String ad_delivery_date;

	@Override
	public void selector(XmlPullParser xpp) throws AppException {
		String name = xpp.getName();
		if (TAG_AD_ID.equals(name)) {
			ad_id = XMLParser.getData(xpp);
		} else if (TAG_AD_MESSAGE.equals(name)) {
			ad_message = XMLParser.getData(xpp);
		} else if (TAG_AD_URL.equals(name)) {
			ad_url = XMLParser.getData(xpp);
		} else if (TAG_AD_DELIVERY_DATE.equals(name)) {
			ad_delivery_date = XMLParser.getData(xpp);
		}
	}

	@Override
	public String getSelfName() {
		return TAG_SELF;
	}
}
