/*
 * Reads a purchase result: plain text for the mode, warning and redirect fields, URL-decoded text
 * for the two IDs, and a nested XAgreementContents for agreement_contents.
 */
package com.lanretix.market.xml;

import com.lanretix.market.exception.AppException;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;

import org.xmlpull.v1.XmlPullParser;

/**
 * 課金の結果
 *
 */
public class XPurchase extends XBase
{
	public String mode;

	// 以下、URLデコードを施す必要があるデータ
	public String transaction_id;
	public String bu_entry_id;

	public XAgreementContents agreement_contents;
	public String warning_message;
	public String redirect_url;

	@Override
	public void selector(XmlPullParser parser) throws AppException
	{
		if ( "mode".equals(parser.getName()) )
		{
			mode = XMLParser.getData( parser );
		}
		else if ( "transaction_id".equals(parser.getName()) )
		{
			// Decoding turns %2B into + and a bare + into a space, so each ID must be decoded
			// exactly once.
			transaction_id = urlDecoder( XMLParser.getData( parser ) );
		}
		else if ( "bu_entry_id".equals(parser.getName()) )
		{
			bu_entry_id = urlDecoder( XMLParser.getData( parser ) );
		}
		else if ( "agreement_contents".equals(parser.getName()) )
		{
			agreement_contents = new XAgreementContents();
			agreement_contents  = (XAgreementContents) XMLParser.parseXML( parser, agreement_contents );
		}
		else if ( "warning_message".equals(parser.getName()) )
		{
			warning_message = XMLParser.getData( parser );
		}
		else if ( "redirect_url".equals(parser.getName()) )
		{
			redirect_url = XMLParser.getData( parser );
		}
	}

	/**
	 * 要素の値をURLデコードする
	 * @param url 　デコード対象のデータ
	 * @return デコードした結果
	 */
	public static String urlDecoder(String url)
	{
		// UTF-8 is always supported by the platform, so the null return is not expected in
		// practice. A malformed % sequence makes decode throw IllegalArgumentException, which this
		// method does not catch.
		try
		{
			return URLDecoder.decode( url, "UTF-8" );
		}
		catch (UnsupportedEncodingException e)
		{
			return null;
		}
	}

	@Override
	public String getSelfName()
	{
		return "purchase";
	}

}
