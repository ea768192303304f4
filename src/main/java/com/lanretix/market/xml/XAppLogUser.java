/*
 * Maps an applog_user element onto its applog_flg and access_time text.
 */
package com.lanretix.market.xml;

import com.lanretix.market.exception.AppException;

import org.xmlpull.v1.XmlPullParser;

public class XAppLogUser extends XBase {
	private static final String TAG_SELF = "applog_user";
	private static final String TAG_APPLOG_FLG = "applog_flg";
	/**
	 * The access_time tag has the same name that ad_user uses, but here it fills this class's own
	 * field.
	 */
	private static final String TAG_APPLOG_ACCESS_TIME = "access_time";

	public String applog_flg;
	public String access_time;

	@Override
	public void selector(XmlPullParser xpp) throws AppException {
		String name = xpp.getName();
		if (TAG_APPLOG_FLG.equals(name)) {
			applog_flg = XMLParser.getData(xpp);
		} else if (TAG_APPLOG_ACCESS_TIME.equals(name)) {
			access_time = XMLParser.getData(xpp);
		}
	}

	@Override
	public String getSelfName() {
		return TAG_SELF;
	}

}
