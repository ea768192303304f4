/*
 * Collects the text of every destination tag inside a destinations element into a list, in
 * document order. Other tags are ignored.
 */
package com.lanretix.market.xml;

import com.lanretix.market.exception.AppException;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.xmlpull.v1.XmlPullParser;

public class XDestinations extends XBase {

	private static final String TAG_SELF = "destinations";
	private static final String TAG_DESTINATION = "destination";

	/**
	 * Despite its singular name, this list holds every destination value, including duplicates.
	 */
	public List<String> destination;

	public XDestinations() {
		super();
		this.destination = new CopyOnWriteArrayList<String>();
	}

	public void selector(XmlPullParser xpp) throws AppException {

		if (TAG_DESTINATION.equals(xpp.getName())) {

			String data = XMLParser.getData(xpp);
			// One entry is appended per destination tag, and the list is never cleared here.
			destination.add(data);
		}
	}

	public String getSelfName() {
		return TAG_SELF;
	}
}
