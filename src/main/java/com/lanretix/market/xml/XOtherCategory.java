/*
 * Reads an other_category element: a nested category_id_list is parsed into its own record, while
 * the image URL and the application count are kept as raw text.
 */
package com.lanretix.market.xml;

import com.lanretix.market.exception.AppException;

import org.xmlpull.v1.XmlPullParser;

public class XOtherCategory extends XBase {

	public XCategoryIdList category_id_list = null;
	public String category_image_url = null;
	public String application_count = null;

	private static final String TAG_CATEGORY_ID_LIST = "category_id_list";
	private static final String TAG_CATEGORY_IMAGE_URL = "category_image_url";
	private static final String TAG_APPLICATION_COUNT = "application_count";
	private static final String TAG_SELF = "other_category";

	@Override
	public void selector(XmlPullParser xpp) throws AppException {
		final String TAG_NAME = xpp.getName();

		// category_id_listのセット
		if (TAG_CATEGORY_ID_LIST.equals(TAG_NAME)) {
			// The field is assigned the new record before parsing starts and is then reassigned to
			// the result of parseXML, which is that same object; a second category_id_list child
			// replaces the first.
			category_id_list = (XCategoryIdList) XMLParser.parseXML(xpp, category_id_list = new XCategoryIdList());
		}
		// category_image_urlのセット
		else if (TAG_CATEGORY_IMAGE_URL.equals(TAG_NAME)) {
			category_image_url = XMLParser.getData(xpp);
		}
		// application_countのセット
		else if (TAG_APPLICATION_COUNT.equals(TAG_NAME)) {
			application_count = XMLParser.getData(xpp);
		}
	}

	@Override
	public String getSelfName() {
		return TAG_SELF;
	}

}
