/*
 * Collects every supply_point_list child of an electricity_usage element into a list of separately
 * parsed records, in document order.
 */
package com.lanretix.market.xml;

import com.lanretix.market.exception.AppException;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.xmlpull.v1.XmlPullParser;

public class XElectricityUsage extends XBase {
	public List<XSupplyPointList> supply_point_list = new CopyOnWriteArrayList<XSupplyPointList>();

	@Override
	public void selector(XmlPullParser xpp) throws AppException {
		final String TAG_NAME = xpp.getName();
		if ("supply_point_list".equals(TAG_NAME)) {
			// parseXML consumes this child through its end tag, so the outer loop resumes after
			// it, and each occurrence appends one new record.
			XSupplyPointList supplyPointList = (XSupplyPointList) XMLParser.parseXML(
					xpp, new XSupplyPointList());
			supply_point_list.add(supplyPointList);
		}
	}

	@Override
	public String getSelfName() {
		final String TAG_SELF = "electricity_usage";
		return TAG_SELF;
	}

}
