/*
 * Holds one pay_service entry: the creator, the service name and the URL, each stored as the text
 * of its child element.
 */
package com.lanretix.market.xml;

import com.lanretix.market.exception.AppException;

import org.xmlpull.v1.XmlPullParser;

/**
 * 支払いサービス一覧インタフェースのリクエストXML
 *
 */
public class XPayService extends XBase
{
	public String creator;         // 事業者名称
	public String service_name;     // 決済サービス名
	public String url;             // トップページURL

	@Override
	public void selector(XmlPullParser parser) throws AppException
	{
		if ( "creator".equals(parser.getName()) )
		{
			creator = XMLParser.getData( parser );
		}
		else if ( "service_name".equals(parser.getName()) )
		{
			service_name = XMLParser.getData( parser );
		}
		else if ( "url".equals(parser.getName()) )
		{
			url = XMLParser.getData( parser );
		}
	}

	@Override
	public String getSelfName()
	{
		// Matches the tag that XPayServices looks for before it builds an instance of this class.
		return "pay_service";
	}
}
