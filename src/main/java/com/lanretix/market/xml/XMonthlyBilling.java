/*
 * Reads the four billing-related children of a monthly_billing element as raw text, one field per
 * tag.
 */
package com.lanretix.market.xml;

import com.lanretix.market.exception.AppException;

import org.xmlpull.v1.XmlPullParser;

public class XMonthlyBilling extends XBase {
	public String billing;
	public String price;
	public String first_account;
	public String amount;

	@Override
	public void selector(XmlPullParser xpp) throws AppException {
		final String TAG_NAME = xpp.getName();
		// Amounts are not converted, so an empty price tag yields "" rather than zero, and a
		// missing one leaves null.
		if ("billing".equals(TAG_NAME)) {
			billing = XMLParser.getData(xpp);
		} else if ("price".equals(TAG_NAME)) {
			price = XMLParser.getData(xpp);
		} else if ("first_account".equals(TAG_NAME)) {
			first_account = XMLParser.getData(xpp);
		} else if ("amount".equals(TAG_NAME)) {
			amount = XMLParser.getData(xpp);
		}
	}

	@Override
	public String getSelfName() {
		final String TAG_SELF = "monthly_billing";
		return TAG_SELF;
	}

}
