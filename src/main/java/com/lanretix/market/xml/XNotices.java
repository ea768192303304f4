/*
 * Builds the ordered list of XNotice records inside a notices element.
 */
package com.lanretix.market.xml;

import com.lanretix.market.exception.AppException;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.xmlpull.v1.XmlPullParser;

public class XNotices extends XBase {
	public List<XNotice> notices = new CopyOnWriteArrayList<XNotice>();

	private static final String TAG_NOTICE = "notice";
	private static final String TAG_SELF = "notices";

	@Override
	public void selector(XmlPullParser xpp) throws AppException {
		final String TAG_NAME = xpp.getName();
		if (TAG_NOTICE.equals(TAG_NAME)) {
			// The parser is on the notice start tag, which matches XNotice.getSelfName, so
			// parseXML fills this record and ends on the notice's end tag.
			XNotice notice = (XNotice) XMLParser.parseXML(xpp, new XNotice());
			notices.add(notice);
		}
	}

	@Override
	public String getSelfName() {
		return TAG_SELF;
	}

}
