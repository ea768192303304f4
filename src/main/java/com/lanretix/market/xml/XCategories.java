/*
 * Builds a list of XCategory objects from a categories element. Each category child is parsed into
 * a fresh XCategory through XMLParser.parseXML and appended. Other tags are ignored.
 */
package com.lanretix.market.xml;

import com.lanretix.market.exception.AppException;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.xmlpull.v1.XmlPullParser;

public class XCategories extends XBase {

	private static final String TAG_SELF = "categories";

	private static final String TAG_CATEGORY = "category";

	public List<XCategory> categories;

	public XCategories() {
		super();
		// The list is created here so that selector can add without a null check.
		this.categories = new CopyOnWriteArrayList<XCategory>();
	}

	public void selector(XmlPullParser xpp) throws AppException {

		if (TAG_CATEGORY.equals(xpp.getName())) {

			// The cast requires parseXML to return the XCategory it was given, otherwise a
			// ClassCastException follows.
			XCategory xCategory = (XCategory) XMLParser.parseXML(xpp, new XCategory());
			categories.add(xCategory);
		}
	}

	public String getSelfName() {
		return TAG_SELF;
	}
}
