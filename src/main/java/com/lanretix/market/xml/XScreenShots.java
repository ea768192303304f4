/*
 * Gathers the text of every screenshot child, in document order, into a list; other child tags are
 * ignored.
 */
package com.lanretix.market.xml;

import com.lanretix.market.exception.AppException;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.xmlpull.v1.XmlPullParser;

/**
 * スクリーンショットのＸＭＬ
 */
public class XScreenShots extends XBase{
	/**
	 * Starts empty rather than null, so a screenshots element with no children gives an empty
	 * list.
	 */
	public List<String> screenshots = new CopyOnWriteArrayList<String>();

	@Override
	public void selector(XmlPullParser xpp) throws AppException {
		final String nodeName = xpp.getName();
		if ("screenshot".equals(nodeName)) {
			String screenshot = XMLParser.getData(xpp);
			screenshots.add(screenshot);
		}
	}

	@Override
	public String getSelfName() {
		return "screenshots";
	}

}
