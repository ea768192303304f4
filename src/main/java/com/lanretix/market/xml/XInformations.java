/*
 * Gathers the text of every information child of an informations element into a list, keeping
 * document order and duplicates.
 */
package com.lanretix.market.xml;

import com.lanretix.market.exception.AppException;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.xmlpull.v1.XmlPullParser;

public class XInformations extends XBase {
	public List<String> information = new CopyOnWriteArrayList<String>();

	private static final String TAG_INFORMATION = "information";
	private static final String TAG_SELF = "informations";

	@Override
	public void selector(XmlPullParser xpp) throws AppException {
		final String TAG_NAME = xpp.getName();
		// An empty information element still adds an entry: the empty string that getData returns.
		if (TAG_INFORMATION.equals(TAG_NAME)) {
			String info = XMLParser.getData(xpp);
			information.add(info);
		}
	}

	@Override
	public String getSelfName() {
		return TAG_SELF;
	}

}
