/*
 * Builds a list of XBookContents from a book_contents_info element. Each book_contents child
 * starts a nested parse through XMLParser.parseXML, and the resulting object is appended. Any
 * other tag is ignored.
 */
package com.lanretix.market.xml;

import com.lanretix.market.exception.AppException;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.xmlpull.v1.XmlPullParser;

public class XBookContentsInfo extends XBase {

	private static final String TAG_SELF = "book_contents_info";
	private static final String TAG_BOOK_CONTENTS = "book_contents";

	public List<XBookContents> book_contents;

	public XBookContentsInfo() {
		super();
		this.book_contents = new CopyOnWriteArrayList<XBookContents>();
	}

	public void selector(XmlPullParser xpp) throws AppException {

		if (TAG_BOOK_CONTENTS.equals(xpp.getName())) {

			// A fresh XBookContents shares the same parser with parseXML. The cast requires the
			// returned object to be an XBookContents, otherwise a ClassCastException follows.
			XBookContents xBookContents = (XBookContents) XMLParser.parseXML(xpp, new XBookContents());
			// Entries are appended in document order, and an empty element leaves the list empty
			// but non-null.
			book_contents.add(xBookContents);
		}
	}

	public String getSelfName() {
		return TAG_SELF;
	}
}
