/*
 * Holds one permission's title and level text, plus its bodies child, which is parsed as a nested
 * XBodies object.
 */
package com.lanretix.market.xml;

import com.lanretix.market.exception.AppException;

import org.xmlpull.v1.XmlPullParser;

/**
 * アプリの権限XML
 *
 */
public class XPermission extends XBase
{
	public String title;
	public String level;
	public XBodies bodies;

	@Override
	public void selector(XmlPullParser parser) throws AppException
	{
		if ( "title".equals(parser.getName()) )
		{
			title = XMLParser.getData( parser );
		}
		else if ( "level".equals(parser.getName()) )
		{
			level = XMLParser.getData( parser );
		}
		else if ( "bodies".equals(parser.getName()) )
		{
			// A fresh XBodies is filled and the returned object is kept, so a second bodies
			// element replaces the first.
			bodies = new XBodies();
			bodies = (XBodies)XMLParser.parseXML( parser, bodies );
		}
	}

	@Override
	public String getSelfName()
	{
		return "permission";
	}
}
