/*
 * Reads the au_flg and uq_flg children of a link_type element as raw text.
 */
package com.lanretix.market.xml;

import com.lanretix.market.exception.AppException;

import org.xmlpull.v1.XmlPullParser;

public class XLinkType extends XBase {
	/**
	 * Public, so the tag name can be referenced without an instance; getSelfName returns this same
	 * constant.
	 */
	public static final String TAG_SELF = "link_type";
	public String au_flg;
	public String uq_flg;

	@Override
	public void selector(XmlPullParser xpp) throws AppException {
		final String TAG_NAME = xpp.getName();
		if ("au_flg".equals(TAG_NAME)) {
			au_flg = XMLParser.getData(xpp);
		} else if ("uq_flg".equals(TAG_NAME)) {
			uq_flg = XMLParser.getData(xpp);
		}
	}

	@Override
	public String getSelfName() {
		return TAG_SELF;
	}

}
