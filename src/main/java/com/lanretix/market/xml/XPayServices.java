/*
 * Builds the list of pay_service entries: each such child is parsed into a fresh XPayService and
 * appended, so the list follows document order.
 */
package com.lanretix.market.xml;

import com.lanretix.market.exception.AppException;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.xmlpull.v1.XmlPullParser;

/**
 * 支払いサービス一覧インタフェースのリクエストXML
 *
 */
public class XPayServices extends XBase
{
	/**
	 * Each add copies the backing array, so iterations already running see the old contents.
	 */
	public List<XPayService> payservice_list = new CopyOnWriteArrayList<XPayService>();

	@Override
	public void selector(XmlPullParser parser) throws AppException
	{
		if ( "pay_service".equals(parser.getName()) )
		{
			XPayService servicelist = (XPayService) XMLParser.parseXML( parser, new XPayService() );
			payservice_list.add( servicelist );
		}
	}

	@Override
	public String getSelfName()
	{
		return "pay_services";
	}

}
