/*
 * Collects every category_id value inside a category_id_list element into a list. The last value
 * read is also kept in a separate field.
 */
package com.lanretix.market.xml;

import com.lanretix.market.exception.AppException;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.xmlpull.v1.XmlPullParser;

public class XCategoryIdList extends XBase {

	private static final String TAG_SELF = "category_id_list";
	private static final String TAG_CATEGORY_ID = "category_id";

	/**
	 * Holds only the most recent category_id, and each new tag overwrites it, while the list keeps
	 * every value.
	 */
	public String category_id;
	public List<String> category_id_list;

	public XCategoryIdList() {
		super();
		this.category_id_list = new CopyOnWriteArrayList<String>();
	}

	public void selector(XmlPullParser xpp) throws AppException {

		if (TAG_CATEGORY_ID.equals(xpp.getName())) {

			category_id = XMLParser.getData(xpp);
			// Values are appended in document order, and duplicates are kept.
			category_id_list.add(category_id);
		}
	}

	public String getSelfName() {
		return TAG_SELF;
	}
}
