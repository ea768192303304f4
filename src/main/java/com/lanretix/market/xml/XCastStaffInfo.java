/*
 * Maps a cast_staff_info element onto five fixed string slots, cast_staff1 to cast_staff5.
 * selector matches the tag name to a slot and stores the text from XMLParser.getData in it.
 */
package com.lanretix.market.xml;

import com.lanretix.market.exception.AppException;

import org.xmlpull.v1.XmlPullParser;

public class XCastStaffInfo extends XBase {

	private static final String TAG_SELF = "cast_staff_info";
	private static final String TAG_CAST_STAFF1 = "cast_staff1";
	private static final String TAG_CAST_STAFF2 = "cast_staff2";
	private static final String TAG_CAST_STAFF3 = "cast_staff3";
	private static final String TAG_CAST_STAFF4 = "cast_staff4";
	private static final String TAG_CAST_STAFF5 = "cast_staff5";

	/**
	 * The slots are fixed rather than a list, so a tag such as cast_staff6 matches no constant and
	 * is dropped, while a missing cast_staff3 leaves that slot null.
	 */
	public String cast_staff1;
	public String cast_staff2;
	public String cast_staff3;
	public String cast_staff4;
	public String cast_staff5;

	/**
	 * Tags are matched by exact name, so the slot number in the tag alone decides which field is
	 * written.
	 */
	public void selector(XmlPullParser xpp) throws AppException {

		if (TAG_CAST_STAFF1.equals(xpp.getName())) {
			cast_staff1 = XMLParser.getData(xpp);
		}
		else if (TAG_CAST_STAFF2.equals(xpp.getName())) {
			cast_staff2 = XMLParser.getData(xpp);
		}
		else if (TAG_CAST_STAFF3.equals(xpp.getName())) {
			cast_staff3 = XMLParser.getData(xpp);
		}
		else if (TAG_CAST_STAFF4.equals(xpp.getName())) {
			cast_staff4 = XMLParser.getData(xpp);
		}
		else if (TAG_CAST_STAFF5.equals(xpp.getName())) {
			cast_staff5 = XMLParser.getData(xpp);
		}
	}

	public String getSelfName() {
		return TAG_SELF;
	}
}
