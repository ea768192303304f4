/*
 * Maps one category element onto six string fields: id, image URL, name, subcategory marker,
 * application count and next type. selector compares the current tag name against each constant
 * and stores the text from XMLParser.getData in the matching field. XCategories creates one
 * instance per category tag.
 */
package com.lanretix.market.xml;

import com.lanretix.market.exception.AppException;

import java.util.ArrayList;

import org.xmlpull.v1.XmlPullParser;

public class XCategory extends XBase {

	private static final String TAG_SELF = "category";
	private static final String TAG_CATEGORY_ID = "category_id";
	private static final String TAG_CATEGORY_IMAGE_URL = "category_image_url";
	private static final String TAG_CATEGORY_NAME = "category_name";
	private static final String TAG_HAS_SUBCATEGORY = "has_subcategory";
	private static final String TAG_APPLICATION_COUNT = "application_count";
	private static final String TAG_NEXT_TYPE = "next_type";

	public String category_id;
	public String category_image_url;
	public String category_name;
	/**
	 * has_subcategory is kept as text, because no boolean conversion happens here.
	 */
	public String has_subcategory;
	/**
	 * application_count is also a string, so non-numeric text is accepted without error.
	 */
	public String application_count;
	public String next_type;
	public ArrayList<String> category_id_list;

	public XCategory() {
		super();
		this.category_id_list = new ArrayList<String>();
	}

	/**
	 * At most one field changes per call, and tags not listed leave the object untouched.
	 */
	public void selector(XmlPullParser xpp) throws AppException {

		if (TAG_CATEGORY_ID.equals(xpp.getName())) {
			category_id = XMLParser.getData(xpp);
		}
		else if (TAG_CATEGORY_IMAGE_URL.equals(xpp.getName())) {
			category_image_url = XMLParser.getData(xpp);
		}
		else if (TAG_CATEGORY_NAME.equals(xpp.getName())) {
			category_name = XMLParser.getData(xpp);
		}
		else if (TAG_HAS_SUBCATEGORY.equals(xpp.getName())) {
			has_subcategory = XMLParser.getData(xpp);
		}
		else if (TAG_APPLICATION_COUNT.equals(xpp.getName())) {
			application_count = XMLParser.getData(xpp);
		}
		else if (TAG_NEXT_TYPE.equals(xpp.getName())) {
			next_type = XMLParser.getData(xpp);
		}
	}

	public String getSelfName() {
		return TAG_SELF;
	}

}
