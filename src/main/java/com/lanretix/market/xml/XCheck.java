/*
 * Holds the warnings child of a check element, parsed through XMLParser.parseXML into an XWarnings
 * object.
 */
package com.lanretix.market.xml;

import com.lanretix.market.exception.AppException;

import org.xmlpull.v1.XmlPullParser;

public class XCheck extends XBase {

	private static final String TAG_SELF = "check";
	private static final String TAG_WARNINGS = "warnings";

	public XWarnings warnings;

	public XCheck() {
		super();
	}

	public void selector(XmlPullParser xpp) throws AppException {
		if (TAG_WARNINGS.equals(xpp.getName())) {
			// A fresh XWarnings is passed to parseXML, and the field takes the object it returns.
			// A second warnings tag replaces the first.
			warnings = new XWarnings();
			warnings = (XWarnings)XMLParser.parseXML(xpp, warnings);
		}
	}

	public String getSelfName() {
		return TAG_SELF;
	}
}
