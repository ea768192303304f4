/*
 * Maps a customer element onto four string fields: name, gender, age and plan. selector stores the
 * text from XMLParser.getData for each matching tag.
 */
package com.lanretix.market.xml;

import com.lanretix.market.exception.AppException;

import org.xmlpull.v1.XmlPullParser;

public class XCustomer extends XBase {

	private static final String TAG_SELF = "customer";
	private static final String TAG_NAME = "name";
	private static final String TAG_GENDER = "gender";
	private static final String TAG_AGE = "age";
	private static final String TAG_PLAN = "plan";

	public String name;
	public String gender;
	/**
	 * age is a string, so text like "30" is not converted and non-numeric text is not rejected.
	 */
	public String age;
	public String plan;

	public XCustomer() {
		super();
	}

	public void selector(XmlPullParser xpp) throws AppException {
		
		
		// Unmatched tags are ignored, and a repeated tag overwrites the earlier value.
		if (TAG_NAME.equals(xpp.getName())) {
			name = XMLParser.getData(xpp);
		}
		else if (TAG_GENDER.equals(xpp.getName())) {
			gender = XMLParser.getData(xpp);
		}
		else if (TAG_AGE.equals(xpp.getName())) {
			age = XMLParser.getData(xpp);
		}
		else if (TAG_PLAN.equals(xpp.getName())) {
			plan = XMLParser.getData(xpp);
		}
	}

	public String getSelfName() {
		return TAG_SELF;
	}
}
