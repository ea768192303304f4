/*
 * Maps a daily_list element onto a consignment date and a daily cost, both kept as text from
 * XMLParser.getData.
 */
package com.lanretix.market.xml;

import com.lanretix.market.exception.AppException;

import org.xmlpull.v1.XmlPullParser;

public class XDailyList extends XBase {

	private static final String TAG_SELF = "daily_list";

	private static final String TAG_CONSIGNMENT_DATE = "consignment_date";
	private static final String TAG_DAILY_COST = "daily_cost";

	public String consignment_date;
	/**
	 * daily_cost stays a string, so no number parsing or currency handling happens here.
	 */
	public String daily_cost;

	public void selector(XmlPullParser xpp) throws AppException {
		
		// Each field stays null until its tag is seen.
		if (TAG_CONSIGNMENT_DATE.equals(xpp.getName())) {
			consignment_date = XMLParser.getData(xpp);
		}
		else if (TAG_DAILY_COST.equals(xpp.getName())) {
			daily_cost = XMLParser.getData(xpp);
		}
	}

	public String getSelfName() {
		return TAG_SELF;
	}
}
