/*
 * Reads the point balances and the point_useable value from a point_info element into string
 * fields, one per child tag, without converting them to numbers.
 */
package com.lanretix.market.xml;

import com.lanretix.market.exception.AppException;

import org.xmlpull.v1.XmlPullParser;

/**
 * ポイント残高XML
 *
 */
public class XPointInfo extends XBase
{
	/**
	 * Balances stay strings, so callers that need arithmetic must parse them. Any field whose tag
	 * is missing remains null.
	 */
	public String useable_cmn_point;      	// 共通ポイント残ポイント
	public String useable_au_id_point;      // auIDポイント残ポイント
	public String useable_ltd_point01;      // 限定ポイント01残ポイント
	public String useable_ltd_point02;      // 限定ポイント02残ポイント
	public String useable_ltd_point03;      // 限定ポイント03残ポイント
	public String point_useable;      		// ポイント利用可否

	@Override
	public void selector(XmlPullParser parser) throws AppException
	{
		// Only exact tag names match, so a numbered point tag outside 01 to 03, such as
		// useable_ltd_point04, is ignored.
		if ( "useable_cmn_point".equals(parser.getName()) )
		{
			useable_cmn_point = XMLParser.getData( parser );
		}
		else if ( "useable_au_id_point".equals(parser.getName()) )
		{
			useable_au_id_point = XMLParser.getData( parser );
		}
		else if ( "useable_ltd_point01".equals(parser.getName()) )
		{
			useable_ltd_point01 = XMLParser.getData( parser );
		}
		else if ( "useable_ltd_point02".equals(parser.getName()) )
		{
			useable_ltd_point02 = XMLParser.getData( parser );
		}
		else if ( "useable_ltd_point03".equals(parser.getName()) )
		{
			useable_ltd_point03 = XMLParser.getData( parser );
		}
		else if ( "point_useable".equals(parser.getName()) )
		{
			point_useable = XMLParser.getData( parser );
		}
	}

	@Override
	public String getSelfName()
	{
		return "point_info";
	}
}
