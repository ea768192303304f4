/*
 * Reads the ten known children of a pay_info element into string fields, one per tag name, and
 * leaves the values as raw text for callers to interpret.
 */
package com.lanretix.market.xml;

import com.lanretix.market.exception.AppException;

import org.xmlpull.v1.XmlPullParser;

/**
 * 課金状態XML
 *
 */
public class XPayInfo extends XBase
{
	/**
	 * Fields stay null until their element is read, and the card fields are stored without any
	 * conversion.
	 */
	public String member_name;
	public String service_name;
	public String date;
	public String amount;
	public String commodity;
	public String svc_pay_cmdty_type;
	public String card_brand;
	public String card_no;
	public String card_eff_timit;
	public String card_regist_kbn;

	@Override
	public void selector(XmlPullParser parser) throws AppException
	{
		// parser.getName() is read again for each branch. The chain stops at the first match, so
		// each call sets at most one field and unknown tags change nothing.
		if ( "member_name".equals(parser.getName()) )
		{
			member_name = XMLParser.getData( parser );
		}
		else if ( "service_name".equals(parser.getName()) )
		{
			service_name = XMLParser.getData( parser );
		}
		else if ( "date".equals(parser.getName()) )
		{
			date = XMLParser.getData( parser );
		}
		else if ( "amount".equals(parser.getName()) )
		{
			amount = XMLParser.getData( parser );
		}
		else if ( "commodity".equals(parser.getName()) )
		{
			commodity = XMLParser.getData( parser );
		}
		else if ( "svc_pay_cmdty_type".equals(parser.getName()) )
		{
			svc_pay_cmdty_type = XMLParser.getData( parser );
		}
		else if ( "card_brand".equals(parser.getName()) )
		{
			card_brand = XMLParser.getData( parser );
		}
		else if ( "card_no".equals(parser.getName()) )
		{
			card_no = XMLParser.getData( parser );
		}
		else if ( "card_eff_timit".equals(parser.getName()) )
		{
			card_eff_timit = XMLParser.getData( parser );
		}
		else if ( "card_regist_kbn".equals(parser.getName()) )
		{
			card_regist_kbn = XMLParser.getData( parser );
		}
	}

	@Override
	public String getSelfName()
	{
		return "pay_info";
	}

}
