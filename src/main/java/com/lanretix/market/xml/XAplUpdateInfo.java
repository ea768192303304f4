/*
 * Maps an apl_update_info element onto start_times, end_times and update_order strings, one for
 * each child element.
 */
package com.lanretix.market.xml;

import com.lanretix.market.exception.AppException;

import org.xmlpull.v1.XmlPullParser;

public class XAplUpdateInfo extends XBase{
	private static final String TAG_SELF = "apl_update_info";
	private static final String TAG_START_TIMES = "start_times";
	private static final String TAG_END_TIMES = "end_times";
	private static final String TAG_UPDATE_ORDER = "update_order";
	
	public String start_times;
	public String end_times;
	public String update_order;

	@Override
	public void selector(XmlPullParser xpp) throws AppException {
		String name = xpp.getName();
		if (TAG_START_TIMES.equals(name)) {
			start_times = XMLParser.getData(xpp);
		}   else if(TAG_END_TIMES.equals(name)){
			end_times = XMLParser.getData(xpp);
		}   else if(TAG_UPDATE_ORDER.equals(name)){
			update_order = XMLParser.getData(xpp);
		}
		
	}

	@Override
	public String getSelfName() {
		return TAG_SELF;
	}
}
