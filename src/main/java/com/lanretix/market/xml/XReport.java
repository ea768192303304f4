/*
 * Holds one report's ID and wording, each taken as text from the child element of the same name.
 */
package com.lanretix.market.xml;

import com.lanretix.market.exception.AppException;

import org.xmlpull.v1.XmlPullParser;

/**
 * 不具合現象の評価XML
 *
 */
public class XReport extends XBase
{
	public String report_id;   // アプリ固有の不具合現象ID
	public String report_word;   // 不具合の現象

	@Override
	public void selector(XmlPullParser parser) throws AppException
	{
		// Either field stays null when its tag is absent.
		if ( "report_id".equals(parser.getName()) )
		{
			report_id = XMLParser.getData( parser );
		}
		else if ( "report_word".equals(parser.getName()) )
		{
			report_word = XMLParser.getData( parser );
		}
	}
	@Override
	public String getSelfName()
	{
		return "report";
	}

}
