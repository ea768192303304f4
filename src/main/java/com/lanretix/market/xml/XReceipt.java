/*
 * Stores one receipt's ten fields as strings, each set from the child element of the same name.
 * Counts, dates and IDs are all kept as unparsed text.
 */
package com.lanretix.market.xml;

import com.lanretix.market.exception.AppException;

import org.xmlpull.v1.XmlPullParser;

/**
 * 領収書の情報XML
 *
 */
public class XReceipt extends XBase
{
	public String item_id;
	public String pay_info_no;   // 領収書ユーザ用支払情報番号
	/**
	 * Both counts are strings, so comparing them numerically, for example 5 against 2, needs
	 * parsing first. As text, "10" sorts before "9".
	 */
	public String validity_count;   // 有効回数
	public String used_count;       // 使用済み回数
	public String validity_term;    // 有効期限
	public String pay_date;
	public String issue_date;
	public String issue_id;
	public String commodity_id;
	public String summary;

	@Override
	public void selector(XmlPullParser parser) throws AppException
	{
		// Each tag sets at most one field. Unknown tags are ignored, and a field stays null when
		// its tag is absent.
		if ( "item_id".equals(parser.getName()) )
		{
			item_id = XMLParser.getData( parser );
		}
		else if ( "pay_info_no".equals(parser.getName()) )
		{
			pay_info_no = XMLParser.getData( parser );
		}
		else if ( "validity_count".equals(parser.getName()) )
		{
			validity_count = XMLParser.getData( parser );
		}
		else if ( "used_count".equals(parser.getName()) )
		{
			used_count = XMLParser.getData( parser );
		}
		else if ( "validity_term".equals(parser.getName()) )
		{
			validity_term = XMLParser.getData( parser );
		}
		else if ( "pay_date".equals(parser.getName()) )
		{
			pay_date = XMLParser.getData( parser );
		}
		else if ( "issue_date".equals(parser.getName()) )
		{
			issue_date = XMLParser.getData( parser );
		}
		else if ( "issue_id".equals(parser.getName()) )
		{
			issue_id = XMLParser.getData( parser );
		}
		else if ( "commodity_id".equals(parser.getName()) )
		{
			commodity_id = XMLParser.getData( parser );
		}
		else if ( "summary".equals(parser.getName()) )
		{
			summary = XMLParser.getData( parser );
		}
	}
	
	@Override
	public String getSelfName()
	{
		// Same name that XReceipts checks for before it creates an instance.
		return "receipt";
	}

}
