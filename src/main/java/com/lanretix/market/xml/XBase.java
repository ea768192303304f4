/*
 * Contract for element mappers: selector fills fields from the current tag, and getSelfName names
 * the element.
 */
package com.lanretix.market.xml;

import com.lanretix.market.exception.AppException;

import org.xmlpull.v1.XmlPullParser;

public abstract class XBase {

	public abstract void selector(XmlPullParser xpp) throws AppException;

	public abstract String getSelfName();
}
