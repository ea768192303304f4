/*
 * Captures the six scalar children of a market_update_info element as unconverted strings, one
 * field per tag name, filled as XMLParser.parseXML hands each direct child to selector.
 */
package com.lanretix.market.xml;

import com.lanretix.market.exception.AppException;

import org.xmlpull.v1.XmlPullParser;

public class XMarketUpdateInfo extends XBase {
	public String interval_info;
	public String start_times;
	public String end_times;
	public String base_date;
	public String update_order;
	public String assign_term;

	@Override
	public void selector(XmlPullParser xpp) throws AppException {
		final String TAG_NAME = xpp.getName();
		// No time or date parsing happens here: each value keeps its original text, and a tag that
		// never appears leaves its field null.
		if ("interval_info".equals(TAG_NAME)) {
			interval_info = XMLParser.getData(xpp);
		} else if ("start_times".equals(TAG_NAME)) {
			start_times = XMLParser.getData(xpp);
		} else if ("end_times".equals(TAG_NAME)) {
			end_times = XMLParser.getData(xpp);
		} else if ("base_date".equals(TAG_NAME)) {
			base_date = XMLParser.getData(xpp);
		} else if ("update_order".equals(TAG_NAME)) {
			update_order = XMLParser.getData(xpp);
		} else if ("assign_term".equals(TAG_NAME)) {
			assign_term = XMLParser.getData(xpp);
		}
	}

	@Override
	public String getSelfName() {
		final String TAG_SELF = "market_update_info";
		return TAG_SELF;
	}

}
