/*
 * Reads a rate_call element: a nested consent option list parsed as XConsentOptionList, plus the
 * purpose and consent_hash text.
 */
package com.lanretix.market.xml;

import com.lanretix.market.exception.AppException;

import org.xmlpull.v1.XmlPullParser;

/**
 * 評価要請XML
 *
 */
public class XRateCall extends XBase
{
	/**
	 * Public, so code outside the class can use the same rate_call name that getSelfName returns.
	 */
	public static final String TAG_SELF = "rate_call";

	public XConsentOptionList consent_option_list;
	public String purpose;
	public String consent_hash;

	@Override
	public void selector(XmlPullParser parser) throws AppException
	{
		if ( "consent_option_list".equals(parser.getName()) )
		{
			// A second consent_option_list element replaces the first.
			consent_option_list = new XConsentOptionList();
			consent_option_list = (XConsentOptionList) XMLParser.parseXML( parser, consent_option_list );
		}
		else if ( "purpose".equals(parser.getName()) )
		{
			purpose = XMLParser.getData( parser );
		}
		else if ( "consent_hash".equals(parser.getName()) )
		{
			consent_hash = XMLParser.getData( parser );
		}
	}

	@Override
	public String getSelfName()
	{
		return TAG_SELF;
	}

}
