/*
 * Maps an apl_nighttime_dl_info element onto four string fields, taken from the start and end time
 * tags, the term tag and the update_order tag, all kept as raw text.
 */
package com.lanretix.market.xml;

import com.lanretix.market.exception.AppException;

import org.xmlpull.v1.XmlPullParser;

public class XAplNightTimeInfo extends XBase{
	private static final String TAG_SELF = "apl_nighttime_dl_info";
	private static final String TAG_START_NIGHTTIME_DL_TIMES = "start_nighttime_dl_times";
	private static final String TAG_END_NIGHTTIME_DL_TIMES = "end_nighttime_dl_times";
	private static final String TAG_NIGHTTIME_DL_TERM = "nighttime_dl_term";
	private static final String TAG_UPDATE_ORDER = "update_order";
	
	/**
	 * Values are stored exactly as received; nothing here parses them as numbers or times.
	 */
	public String start_nighttime_dl_times;
	public String end_nighttime_dl_times;
	public String nighttime_dl_term;
	public String update_order;

	@Override
	public void selector(XmlPullParser xpp) throws AppException {
		String name = xpp.getName();
		if (TAG_START_NIGHTTIME_DL_TIMES.equals(name)) {
			start_nighttime_dl_times = XMLParser.getData(xpp);
		}   else if(TAG_END_NIGHTTIME_DL_TIMES.equals(name)){
			end_nighttime_dl_times = XMLParser.getData(xpp);
		}   else if(TAG_NIGHTTIME_DL_TERM.equals(name)){
			nighttime_dl_term = XMLParser.getData(xpp);
		}   else if(TAG_UPDATE_ORDER.equals(name)){
			update_order = XMLParser.getData(xpp);
		}
		
	}

	@Override
	public String getSelfName() {
		return TAG_SELF;
	}
}
