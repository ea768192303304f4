/*
 * Holds the id, title and contents text of one notice; XNotices creates one per notice child and
 * fills it through XMLParser.parseXML.
 */
package com.lanretix.market.xml;

import com.lanretix.market.exception.AppException;

import org.xmlpull.v1.XmlPullParser;

public class XNotice extends XBase {
	/**
	 * Null marks a field whose tag never appeared; getData returns "" for an empty tag, so the two
	 * cases stay distinguishable.
	 */
	public String notice_id = null;
	public String notice_title = null;
	public String notice_contents = null;

	@Override
	public void selector(XmlPullParser xpp) throws AppException {
		final String TAG_NAME = xpp.getName();

		// notice_idのセット
		if ("notice_id".equals(TAG_NAME)) {
			notice_id = XMLParser.getData(xpp);
		}
		// notice_titleのセット
		else if ("notice_title".equals(TAG_NAME)) {
			notice_title = XMLParser.getData(xpp);
		}
		// notice_contentsのセット
		else if ("notice_contents".equals(TAG_NAME)) {
			notice_contents = XMLParser.getData(xpp);
		}
	}

	@Override
	public String getSelfName() {
		final String TAG_SELF = "notice";
		return TAG_SELF;
	}

}
