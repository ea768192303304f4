/*
 * Maps the nine known children of a password_info element onto string fields of the same names.
 * selector stores the text of whichever element the parser is on, and no value is converted or
 * checked.
 */
package com.lanretix.market.xml;

import com.lanretix.market.exception.AppException;

import org.xmlpull.v1.XmlPullParser;

/**
 * 端末PW付ｼｽﾃﾑのリクエストXML
 *
 */
public class XPasswordInfo extends XBase
{
	/**
	 * Every field starts null, so a tag that is absent from the document leaves its field null
	 * rather than empty.
	 */
	public String password_kbn = null;
	public String alias_auone_id = null;
	public String service_name = null;
	public String amount = null;
	public String member_name = null;
	public String charge_to = null;
	public String password_explanation = null;
	public String use_explanation = null;
	public String price = null;

	@Override
	public void selector(XmlPullParser parser) throws AppException
	{
		String name = parser.getName();

		// Names are compared exactly, case included. An unmatched name falls through every branch
		// and is ignored, and a repeated tag keeps only its last value.
		if ( "password_kbn".equals(name) )
		{
			password_kbn = XMLParser.getData( parser );
		}
		else if ( "alias_auone_id".equals(name) )
		{
			alias_auone_id = XMLParser.getData( parser );
		}
		else if ( "service_name".equals(name) )
		{
			service_name = XMLParser.getData( parser );
		}
		else if ( "amount".equals(name) )
		{
			amount = XMLParser.getData( parser );
		}
		else if ( "member_name".equals(name) )
		{
			member_name = XMLParser.getData( parser );
		}
		else if ( "charge_to".equals(name) )
		{
			charge_to = XMLParser.getData( parser );
		}
		else if ( "password_explanation".equals(name) )
		{
			password_explanation = XMLParser.getData( parser );
		}
		else if ( "use_explanation".equals(name) )
		{
			use_explanation = XMLParser.getData( parser );
		}
		else if ( "price".equals(name) )
		{
			price = XMLParser.getData( parser );
		}
	}

	@Override
	public String getSelfName()
	{
		return "password_info";

	}
}
