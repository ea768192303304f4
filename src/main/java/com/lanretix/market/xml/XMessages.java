/*
 * Collects the text of each message child of a messages element into a list, in document order.
 */
package com.lanretix.market.xml;

import com.lanretix.market.exception.AppException;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.xmlpull.v1.XmlPullParser;

public class XMessages extends XBase {
	public List<String> messages = new CopyOnWriteArrayList<String>();

	@Override
	public void selector(XmlPullParser xpp) throws AppException {
		final String TAG_NAME = xpp.getName();
		// An empty message adds the empty string, and identical messages each get their own entry.
		if ("message".equals(TAG_NAME)) {
			String message = XMLParser.getData(xpp);
			messages.add(message);
		}
	}

	@Override
	public String getSelfName() {
		final String TAG_SELF = "messages";
		return TAG_SELF;
	}

}
