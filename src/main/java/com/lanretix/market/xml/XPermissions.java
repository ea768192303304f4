/*
 * Gathers two separate lists from a permissions element. Each permission child becomes an
 * XPermission object, and each permission_name child adds its text as a string.
 */
package com.lanretix.market.xml;

import com.lanretix.market.exception.AppException;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.xmlpull.v1.XmlPullParser;

/**
 * 権限XML
 *
 */
public class XPermissions extends XBase
{
	public List<XPermission> permissions = new CopyOnWriteArrayList<XPermission>();
	public List<String> permission_names = new CopyOnWriteArrayList<String>();

	@Override
	public void selector(XmlPullParser parser) throws AppException
	{
		if ( "permission".equals(parser.getName()) )
		{
			// The two lists are filled independently, so their sizes and indexes need not line up
			// with each other.
			XPermission permission = (XPermission) XMLParser.parseXML( parser, new XPermission() );
			permissions.add( permission );
		}
		else if ( "permission_name".equals(parser.getName()) )
		{
			String permission_name = XMLParser.getData( parser );
			permission_names.add( permission_name );
		}
	}

	@Override
	public String getSelfName()
	{
		return "permissions";
	}
}
