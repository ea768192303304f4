/*
 * Reads the paging and feedback summary values from the children of a list element, each kept as
 * raw text.
 */
package com.lanretix.market.xml;

import com.lanretix.market.exception.AppException;

import org.xmlpull.v1.XmlPullParser;

public class XList extends XBase {
	public String page;
	public String total;
	public String feedback_average;
	public String feedback_count;

	/**
	 * The tag names live in constants, and matching uses case-sensitive equals against these exact
	 * spellings.
	 */
	private static final String TAG_PAGE = "page";
	private static final String TAG_TOTAL = "total";
	private static final String TAG_FEEDBACK_AVERAGE = "feedback_average";
	private static final String TAG_FEEDBACK_COUNT = "feedback_count";
	private static final String TAG_SELF = "list";

	@Override
	public void selector(XmlPullParser xpp) throws AppException {
		final String TAG_NAME = xpp.getName();
		if (TAG_PAGE.equals(TAG_NAME)) {
			page = XMLParser.getData(xpp);
		} else if (TAG_TOTAL.equals(TAG_NAME)) {
			total = XMLParser.getData(xpp);
		} else if (TAG_FEEDBACK_AVERAGE.equals(TAG_NAME)) {
			// No number is parsed here, so an average such as 3.5 stays the string "3.5", and an
			// empty tag gives "".
			feedback_average = XMLParser.getData(xpp);
		} else if (TAG_FEEDBACK_COUNT.equals(TAG_NAME)) {
			feedback_count = XMLParser.getData(xpp);
		}
	}

	@Override
	public String getSelfName() {
		return TAG_SELF;
	}

}
