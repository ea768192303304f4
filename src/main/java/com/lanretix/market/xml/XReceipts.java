/*
 * Gathers the receipt children of a receipts element into a list of XReceipt objects. Each is
 * parsed from a fresh instance and appended in document order.
 */
package com.lanretix.market.xml;

import com.lanretix.market.exception.AppException;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.xmlpull.v1.XmlPullParser;

/**
 * 領収書リスト提供XML
 *
 */
public class XReceipts extends XBase
{
	/**
	 * TAG_RECEIPT equals the name that XReceipt returns from getSelfName.
	 */
	private static final String TAG_SELF = "receipts";
	private static final String TAG_RECEIPT = "receipt";

	public List<XReceipt> receipts = new CopyOnWriteArrayList<XReceipt>();

	@Override
	public void selector(XmlPullParser parser) throws AppException
	{
		if ( TAG_RECEIPT.equals(parser.getName()) )
		{
			XReceipt receipt =(XReceipt)XMLParser.parseXML( parser, new XReceipt() );
			receipts.add( receipt );
		}
	}
	
	@Override
	public String getSelfName()
	{
		return TAG_SELF;
	}
}
