/*
 * Collects the text of every purpose child of a purposes element into a list of strings, in
 * document order, with duplicates kept.
 */
package com.lanretix.market.xml;

import com.lanretix.market.exception.AppException;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.xmlpull.v1.XmlPullParser;

/**
 * 適合性評価結果XML
 *
 */
public class XPurposes extends XBase
{
	private static final String TAG_SELF = "purposes";
	private static final String TAG_PURPOSE = "purpose";

	public List<String> purpose = new CopyOnWriteArrayList<String>();

	@Override
	public void selector(XmlPullParser parser) throws AppException
	{
		// Other tag names leave the list unchanged.
		if ( TAG_PURPOSE.equals(parser.getName()) )
		{
			String result = XMLParser.getData( parser );
			purpose.add( result );
		}
	}

	@Override
	public String getSelfName()
	{
		return TAG_SELF;
	}
}
