/*
 * Maps an apl_wifi_update_info element onto six raw string fields: start and end busy times, start
 * and end reallocation times, a base date and an update order.
 */
package com.lanretix.market.xml;

import com.lanretix.market.exception.AppException;

import org.xmlpull.v1.XmlPullParser;

public class XAplWifiUpdateUnfo extends XBase{
	private static final String TAG_SELF = "apl_wifi_update_info";
	private static final String TAG_START_BUSY_TIMES = "start_busy_times";
	private static final String TAG_END_BUSY_TIMES = "end_busy_times";
	private static final String TAG_START_REALLOCATION_TIMES = "start_reallocation_times";
	private static final String TAG_END_REALLOCATION_TIMES = "end_reallocation_times";
	private static final String TAG_BASE_DATE = "base_date";
	private static final String TAG_UPDATE_ORDER = "update_order";
	
	/**
	 * All six stay null until their child element is read, so a reader sees null for any child the
	 * element lacked.
	 */
	public String start_busy_times;
	public String end_busy_times;
	public String start_reallocation_times;
	public String end_reallocation_times;
	public String base_date;
	public String update_order;

	@Override
	public void selector(XmlPullParser xpp) throws AppException {
		String name = xpp.getName();
		if (TAG_START_BUSY_TIMES.equals(name)) {
			start_busy_times = XMLParser.getData(xpp);
		}   else if(TAG_END_BUSY_TIMES.equals(name)){
			end_busy_times = XMLParser.getData(xpp);
		}   else if(TAG_START_REALLOCATION_TIMES.equals(name)){
			start_reallocation_times = XMLParser.getData(xpp);
		}   else if(TAG_END_REALLOCATION_TIMES.equals(name)){
			end_reallocation_times = XMLParser.getData(xpp);
		}   else if(TAG_BASE_DATE.equals(name)){
			base_date = XMLParser.getData(xpp);
		}   else if(TAG_UPDATE_ORDER.equals(name)){
			update_order = XMLParser.getData(xpp);
		}
		
	}

	@Override
	public String getSelfName() {
		return TAG_SELF;
	}
}
