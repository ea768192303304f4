/*
 * Maps an ad_user XML element onto three public string fields, one for each child tag it
 * recognises.
 */
package com.lanretix.market.xml;

import com.lanretix.market.exception.AppException;

import org.xmlpull.v1.XmlPullParser;

public class XAdUser extends XBase {
	private static final String TAG_SELF = "ad_user";
	private static final String TAG_DELIVERY_FLG = "delivery_flg";
	private static final String TAG_ACCESS_TIME = "access_time";
	private static final String TAG_COMPLETE_ACCESS_TIME = "complete_access_time";

	public String delivery_flg;
	public String access_time;
	public String complete_access_time;

	@Override
	public void selector(XmlPullParser xpp) throws AppException  {
		String name = xpp.getName();
		if (TAG_DELIVERY_FLG.equals(name)) {
			delivery_flg = XMLParser.getData(xpp);
		} else if (TAG_ACCESS_TIME.equals(name)) {
			access_time = XMLParser.getData(xpp);
		} else if (TAG_COMPLETE_ACCESS_TIME.equals(name)) {
			complete_access_time = XMLParser.getData(xpp);
		}
	}

	@Override
	public String getSelfName() {
		return TAG_SELF;
	}

}
