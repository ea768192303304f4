/*
 * Holds up to five genre strings read from the genre1 to genre5 children of a genre_info element;
 * each arrives as raw text through getData, and a slot whose tag is absent stays null.
 */
package com.lanretix.market.xml;

import com.lanretix.market.exception.AppException;

import org.xmlpull.v1.XmlPullParser;

public class XGenreInfo extends XBase {
	public String genre1;
	public String genre2;
	public String genre3;
	public String genre4;
	public String genre5;

	@Override
	public void selector(XmlPullParser xpp) throws AppException {
		final String TAG_NAME = xpp.getName();
		// Names are matched exactly, so a genre6 tag or a differently cased tag is skipped.
		if ("genre1".equals(TAG_NAME)) {
			genre1 = XMLParser.getData(xpp);
		} else if ("genre2".equals(TAG_NAME)) {
			genre2 = XMLParser.getData(xpp);
		} else if ("genre3".equals(TAG_NAME)) {
			genre3 = XMLParser.getData(xpp);
		} else if ("genre4".equals(TAG_NAME)) {
			genre4 = XMLParser.getData(xpp);
		} else if ("genre5".equals(TAG_NAME)) {
			genre5 = XMLParser.getData(xpp);
		}
	}

	@Override
	public String getSelfName() {
		final String TAG_SELF = "genre_info";
		return TAG_SELF;
	}

}
