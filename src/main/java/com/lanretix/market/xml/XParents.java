/*
 * Collects the category children of a parents element as XCategory objects, one per element, in
 * document order.
 */
package com.lanretix.market.xml;

import com.lanretix.market.exception.AppException;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.xmlpull.v1.XmlPullParser;

public class XParents extends XBase
{
	private static final String TAG_SELF = "parents";
	private static final String TAG_CATEGORY = "category";

	public List<XCategory> categories = new CopyOnWriteArrayList<XCategory>();

	@Override
	public void selector(XmlPullParser parser) throws AppException
	{
		// Other child names are ignored, and each matching element gets a fresh XCategory, so
		// repeated categories become separate entries.
		if ( TAG_CATEGORY.equals( parser.getName() ) )
		{
			XCategory category = (XCategory) XMLParser.parseXML( parser, new XCategory() );
			categories.add( category );
		}
	}

	@Override
	public String getSelfName()
	{
		return TAG_SELF;
	}
}
