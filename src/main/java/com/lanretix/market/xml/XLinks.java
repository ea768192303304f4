/*
 * Builds an ordered list of XLink records, one for each link child of a links element.
 */
package com.lanretix.market.xml;

import com.lanretix.market.exception.AppException;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.xmlpull.v1.XmlPullParser;

public class XLinks extends XBase {

	public List<XLink> linklist = new CopyOnWriteArrayList<XLink>();

	@Override
	public void selector(XmlPullParser xpp) throws AppException {
		final String TAG_NAME = xpp.getName();

		if ("link".equals(TAG_NAME)) {
			// The parser already sits on the link start tag, so parseXML starts at once and stops
			// on that link's end tag.
			XLink link = (XLink) XMLParser.parseXML(xpp, new XLink());
			linklist.add(link);
			return;
		}
	}

	@Override
	public String getSelfName() {
		final String TAG_SELF = "links";
		return TAG_SELF;
	}

}
