/*
 * Collects each report child of a reports element as an XReport parsed from a fresh instance,
 * appended in document order with repeats kept.
 */
package com.lanretix.market.xml;

import com.lanretix.market.exception.AppException;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.xmlpull.v1.XmlPullParser;

/**
 * 不具合リストの提供XML
 *
 */
public class XReports extends XBase
{
	public List<XReport> reports = new CopyOnWriteArrayList<XReport>();

	@Override
	public void selector(XmlPullParser parser) throws AppException
	{
		// Tags other than report are ignored.
		if ( "report".equals(parser.getName()) )
		{
			XReport report = (XReport) XMLParser.parseXML( parser, new XReport() );
			reports.add( report );
		}
	}

	@Override
	public String getSelfName()
	{
		return "reports";
	}
	
}
