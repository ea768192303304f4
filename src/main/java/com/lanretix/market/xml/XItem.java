/*
 * Maps the seven scalar children of an item element onto string fields; parseXML drives selector
 * for each direct child, and getData supplies that child's text.
 */
package com.lanretix.market.xml;

import com.lanretix.market.exception.AppException;

import org.xmlpull.v1.XmlPullParser;

public class XItem extends XBase {
	public String item_id;
	public String item_name;
	public String item_flg;
	public String price;
	public String validity_count;
	public String validity_term;
	public String amount;

	@Override
	public void selector(XmlPullParser xpp) throws AppException {
		final String TAG_NAME = xpp.getName();
		// Each value, including price and amount, is stored exactly as the element's text with no
		// numeric parsing, so a missing tag means null and an empty tag means the empty string.
		if ("item_id".equals(TAG_NAME)) {
			item_id = XMLParser.getData(xpp);
		} else if ("item_name".equals(TAG_NAME)) {
			item_name = XMLParser.getData(xpp);
		} else if ("item_flg".equals(TAG_NAME)) {
			item_flg = XMLParser.getData(xpp);
		} else if ("price".equals(TAG_NAME)) {
			price = XMLParser.getData(xpp);
		} else if ("validity_count".equals(TAG_NAME)) {
			validity_count = XMLParser.getData(xpp);
		} else if ("validity_term".equals(TAG_NAME)) {
			validity_term = XMLParser.getData(xpp);
		} else if ("amount".equals(TAG_NAME)) {
			amount = XMLParser.getData(xpp);
		}
	}

	@Override
	public String getSelfName() {
		final String TAG_SELF = "item";
		return TAG_SELF;
	}

}
