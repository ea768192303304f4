/*
 * Builds the ordered list of XPac records inside a pacs element.
 */
package com.lanretix.market.xml;

import com.lanretix.market.exception.AppException;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.xmlpull.v1.XmlPullParser;

public class XPacs extends XBase {
	public List<XPac> pacs = new CopyOnWriteArrayList<XPac>();

	private static final String TAG_PAC = "pac";
	private static final String TAG_SELF = "pacs";

	@Override
	public void selector(XmlPullParser xpp) throws AppException {
		final String TAG_NAME = xpp.getName();
		if (TAG_PAC.equals(TAG_NAME)) {
			// XPac.getSelfName is pac, so parseXML starts on the current tag and returns at its
			// end tag; each pac child appends one record.
			XPac pac = (XPac) XMLParser.parseXML(xpp, new XPac());
			pacs.add(pac);
		}
	}

	@Override
	public String getSelfName() {
		return TAG_SELF;
	}

}
