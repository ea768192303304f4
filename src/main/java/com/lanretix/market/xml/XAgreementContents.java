/*
 * Maps an agreement_contents element onto its title, explanation and body text.
 */
package com.lanretix.market.xml;

import com.lanretix.market.exception.AppException;

import org.xmlpull.v1.XmlPullParser;

public class XAgreementContents extends XBase{

	private static final String TAG_SELF = "agreement_contents";
	private static final String TAG_TITLE = "title";
	private static final String TAG_EXPLANATION = "explanation";
	private static final String TAG_BODY = "body";
	
	public String title;
	public String explanation;
	public String body;

	@Override
	public void selector(XmlPullParser xpp) throws AppException {
		if (TAG_TITLE.equals(xpp.getName())) {
			title = XMLParser.getData(xpp);
		} else if (TAG_EXPLANATION .equals(xpp.getName())) {
			explanation = XMLParser.getData(xpp);
		} else if (TAG_BODY.equals(xpp.getName())) {
			body = XMLParser.getData(xpp);
		}
		
	}

	@Override
	public String getSelfName() {
		return TAG_SELF;
	}
}
