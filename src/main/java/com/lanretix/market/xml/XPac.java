/*
 * Reads one pac element: the scalar children become strings, and the nested applications child is
 * parsed into an XApplications record; XPacs creates one of these per pac.
 */
package com.lanretix.market.xml;

import com.lanretix.market.exception.AppException;

import org.xmlpull.v1.XmlPullParser;

public class XPac extends XBase {
	public String pac_id;
	public String pac_name;
	public String price_type;
	public String price;
	public String cp_name;
	public XApplications applications;
	public String pac_download_date;
	public String amount;

	@Override
	public void selector(XmlPullParser xpp) throws AppException {
		final String TAG_NAME = xpp.getName();

		if ("pac_id".equals(TAG_NAME)) {
			pac_id = XMLParser.getData(xpp);
		} else if ("pac_name".equals(TAG_NAME)) {
			pac_name = XMLParser.getData(xpp);
		} else if ("price_type".equals(TAG_NAME)) {
			price_type = XMLParser.getData(xpp);
		} else if ("price".equals(TAG_NAME)) {
			price = XMLParser.getData(xpp);
		} else if ("cp_name".equals(TAG_NAME)) {
			cp_name = XMLParser.getData(xpp);
		} else if ("applications".equals(TAG_NAME)) {
			// Assigned before parsing, so the field refers to the record while parseXML fills it;
			// the returned value is that same object.
			applications = (XApplications) XMLParser.parseXML(xpp, applications = new XApplications());
		} else if ("pac_download_date".equals(TAG_NAME)) {
			pac_download_date = XMLParser.getData(xpp);
		} else if ("amount".equals(TAG_NAME)) {
			amount = XMLParser.getData(xpp);
		}
	}

	/**
	 * PAC IDとPAC名があるかチェック
	 * @return true:あり false:なし
	 */
	public boolean hasMustResponce() {
		// Both tags only need to have appeared: an empty pac_id gives "" from getData, which is
		// non-null, so the result is true; a missing pac_name leaves null, so the result is false.
		if (null != pac_id &&
				null != pac_name) {
			return true;
		}
		return false;
	}

	@Override
	public String getSelfName() {
		final String TAG_SELF = "pac";
		return TAG_SELF;
	}

}
