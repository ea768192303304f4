/*
 * Collects the text of every body tag inside a bodies element into a list, in the order the tags
 * are met. Other tags are ignored.
 */
package com.lanretix.market.xml;

import com.lanretix.market.exception.AppException;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.xmlpull.v1.XmlPullParser;

public class XBodies extends XBase {

	private static final String TAG_SELF = "bodies";

	private static final String TAG_BODY = "body";
	public List<String> bodies = null;

	public XBodies() {
		super();

		// The list is created eagerly so that selector can append without a null check, and
		// CopyOnWriteArrayList allows iteration while entries are being added.
		this.bodies = new CopyOnWriteArrayList<String>();
	}

	public void selector(XmlPullParser xpp) throws AppException {
		

		if (TAG_BODY.equals(xpp.getName()))
		{
			String body = XMLParser.getData(xpp);
			// Each body tag adds one entry, so repeated bodies all survive.
			bodies.add(body);
		}
	}

	public String getSelfName() {
		return TAG_SELF;
	}
}
