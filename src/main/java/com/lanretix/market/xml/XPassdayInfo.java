/*
 * Holds the text of the five known children of a passday_info element as strings, and selector
 * fills in one field for each tag it sees.
 */
package com.lanretix.market.xml;

import com.lanretix.market.exception.AppException;

import org.xmlpull.v1.XmlPullParser;

/**
 * 定額制のXML
 *
 */
public class XPassdayInfo extends XBase
{
	public String rs_type;
	public String passday_aplflg;
	public String passday_start; 		// 開始日
	public String passday_end; 			// 終了日
	public String passday_comment; 		// 注釈

	@Override
	public void selector(XmlPullParser parser) throws AppException
	{
		String name = parser.getName();

		// Unknown tags are skipped, a repeated tag overwrites the earlier value, and a field whose
		// tag never appears stays null.
		if ( "rs_type".equals(name) ) {
			rs_type = XMLParser.getData( parser );
		}
		else if ( "passday_aplflg".equals(name) )
		{
			passday_aplflg = XMLParser.getData( parser );
		}
		else if ( "passday_start".equals(name) )
		{
			passday_start = XMLParser.getData( parser );
		}
		else if ( "passday_end".equals(name) )
		{
			passday_end = XMLParser.getData( parser );
		}
		else if ( "passday_comment".equals(name) )
		{
			passday_comment = XMLParser.getData( parser );
		}
	}

	@Override
	public String getSelfName()
	{
		return "passday_info";

	}

}
