/*
 * Maps one book_contents element onto sixteen public string fields. selector compares the current
 * tag name against each constant in turn and stores the text from XMLParser.getData in the
 * matching field. XBookContentsInfo creates one instance per book_contents tag and hands it to
 * XMLParser.parseXML. Fields stay null until their tag appears, a tag seen twice keeps its last
 * value, and unlisted tags are skipped.
 */
package com.lanretix.market.xml;

import com.lanretix.market.exception.AppException;

import org.xmlpull.v1.XmlPullParser;

public class XBookContents extends XBase {

	private static final String TAG_SELF = "book_contents";
	private static final String TAG_PRODUCT_ID = "product_id";
	private static final String TAG_COLLECTION_NAME = "collection_name";
	private static final String TAG_CONTENTS_NAME = "contents_name";
	private static final String TAG_PUBLISHER = "publisher";
	private static final String TAG_CATEGORY_NAME = "category_name";
	private static final String TAG_GENRE = "genre";
	private static final String TAG_GENRE_NAME = "genre_name";
	private static final String TAG_AUTHOR = "author";
	private static final String TAG_SUMMARY = "summary";
	/**
	 * unlimited_flg and search_flg are stored as text, because no boolean conversion happens in
	 * this class.
	 */
	private static final String TAG_UNLIMITED_FLG = "unlimited_flg";
	private static final String TAG_DESTINATION_URL = "destination_url";
	private static final String TAG_THUMBNAIL_URL = "thumbnail_url";
	private static final String TAG_SERIES = "series";
	private static final String TAG_SEARCH_FLG = "search_flg";
	/**
	 * The sale dates are also plain strings, so parsing or comparing them as dates happens outside
	 * this class.
	 */
	private static final String TAG_SALE_START_DATE = "sale_start_date";
	private static final String TAG_SALE_END_DATE = "sale_end_date";

	/**
	 * None of these values is validated. Numbers, URLs and dates are kept exactly as getData
	 * returns them.
	 */
	public String product_id;
	public String collection_name;
	public String contents_name;
	public String publisher;
	public String category_name;
	public String genre;
	public String genre_name;
	public String author;
	public String summary;
	public String unlimited_flg;
	public String destination_url;
	public String thumbnail_url;
	public String series;
	public String search_flg;
	public String sale_start_date;
	public String sale_end_date;

	/**
	 * The tag names are all distinct, so at most one branch runs per call, and a tag not listed
	 * changes nothing.
	 */
	public void selector(XmlPullParser xpp) throws AppException {

		if (TAG_PRODUCT_ID.equals(xpp.getName())) {
			product_id = XMLParser.getData(xpp);
		}
		else if (TAG_COLLECTION_NAME.equals(xpp.getName())) {
			collection_name = XMLParser.getData(xpp);
		}
		else if (TAG_CONTENTS_NAME.equals(xpp.getName())) {
			contents_name = XMLParser.getData(xpp);
		}
		else if (TAG_PUBLISHER.equals(xpp.getName())) {
			publisher = XMLParser.getData(xpp);
		}
		else if (TAG_CATEGORY_NAME.equals(xpp.getName())) {
			category_name = XMLParser.getData(xpp);
		}
		else if (TAG_GENRE.equals(xpp.getName())) {
			genre = XMLParser.getData(xpp);
		}
		else if (TAG_GENRE_NAME.equals(xpp.getName())) {
			genre_name = XMLParser.getData(xpp);
		}
		else if (TAG_AUTHOR.equals(xpp.getName())) {
			author = XMLParser.getData(xpp);
		}
		else if (TAG_SUMMARY.equals(xpp.getName())) {
			summary = XMLParser.getData(xpp);
		}
		else if (TAG_UNLIMITED_FLG.equals(xpp.getName())) {
			unlimited_flg = XMLParser.getData(xpp);
		}
		else if (TAG_DESTINATION_URL.equals(xpp.getName())) {
			destination_url = XMLParser.getData(xpp);
		}
		else if (TAG_THUMBNAIL_URL.equals(xpp.getName())) {
			thumbnail_url = XMLParser.getData(xpp);
		}
		else if (TAG_SERIES.equals(xpp.getName())) {
			series = XMLParser.getData(xpp);
		}
		else if (TAG_SEARCH_FLG.equals(xpp.getName())) {
			search_flg = XMLParser.getData(xpp);
		}
		else if (TAG_SALE_START_DATE.equals(xpp.getName())) {
			sale_start_date = XMLParser.getData(xpp);
		}
		else if (TAG_SALE_END_DATE.equals(xpp.getName())) {
			sale_end_date = XMLParser.getData(xpp);
		}
	}

	/**
	 * book_contents is the same string that XBookContentsInfo tests for before it builds an
	 * instance.
	 */
	public String getSelfName() {
		return TAG_SELF;
	}
}
