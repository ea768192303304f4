/*
 * Collects a supply point's number as text, and parses each daily_list child into its own
 * XDailyList, appended in document order.
 */
package com.lanretix.market.xml;

import com.lanretix.market.exception.AppException;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.xmlpull.v1.XmlPullParser;

public class XSupplyPointList extends XBase{
    public String supply_point_number;
    /**
     * Starts empty and only grows, so every daily_list tag adds an entry, unlike
     * supply_point_number, where a repeat overwrites.
     */
    public List<XDailyList> daily_list = new CopyOnWriteArrayList<XDailyList>();
    
	@Override
	public void selector(XmlPullParser xpp) throws AppException {
		final String nodeName = xpp.getName();
		if("supply_point_number".equals(nodeName)){
			supply_point_number = XMLParser.getData(xpp);
		} else if("daily_list".equals(nodeName)){
		    XDailyList daily_list_data = (XDailyList) XMLParser.parseXML(xpp, new XDailyList());
			daily_list.add(daily_list_data);
		}
	}

	@Override
	public String getSelfName() {
		return "supply_point_list";
	}

}
