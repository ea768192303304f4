/*
 * Maps an auth element onto strings plus a numeric update interval. selector reads the tag name
 * once and stores each child's text in the matching field. update_interval is the only converted
 * value: its text is parsed as a Long, and a bad number surfaces as AppException.
 */
package com.lanretix.market.xml;

import com.lanretix.market.exception.AppException;

import org.xmlpull.v1.XmlPullParser;

public class XAuth extends XBase {

	private static final String TAG_SELF = "auth";

	private static final String TAG_MARKET = "market";
	public String market;
	
	private static final String TAG_UPDATE_INTERVAL = "update_interval";
	/**
	 * A boxed Long, so it stays null when the tag is absent or carries null or empty text.
	 */
	public Long update_interval;
	
	private static final String TAG_SYSTEM_AUONE_ID = "system_auone_id";
	public String system_auone_id;
	
	private static final String TAG_AUONE_TOKEN = "auone_token";
	public String auone_token;
	
	private static final String TAG_ALIAS_AU_ID = "alias_au_id";
	public String alias_au_id;
	
	private static final String TAG_RESOLVE_URL = "resolve_url";
	public String resolve_url;
	
	@Override
	public void selector(final XmlPullParser xpp) throws AppException {
		
		// The name is read once and reused by every comparison below.
		final String name = xpp.getName();

		if (TAG_MARKET.equals(name))
		{
			market = XMLParser.getData(xpp);
		}
		else if (TAG_UPDATE_INTERVAL.equals(name))
		{
			try 
			{
				String update_interval_str = XMLParser.getData(xpp);
				// Text "300" becomes 300L. Null or "" skips parsing and leaves any earlier value
				// in place.
				if (null != update_interval_str && 0 != update_interval_str.length())
				{
					update_interval = Long.valueOf(update_interval_str);
				}
			}
			catch ( NumberFormatException e ) 
			{
				// Text such as "5m" makes Long.valueOf throw NumberFormatException. It is rethrown
				// as a plain AppException, so callers see one failure type without the cause.
				throw new AppException();
			}
		}
		else if (TAG_SYSTEM_AUONE_ID.equals(name))
		{
			system_auone_id = XMLParser.getData(xpp);
		}
		else if (TAG_AUONE_TOKEN.equals(name))
		{
			auone_token = XMLParser.getData(xpp);
		}
		else if (TAG_ALIAS_AU_ID.equals(name))
		{
			alias_au_id = XMLParser.getData(xpp);
		}
		else if (TAG_RESOLVE_URL.equals(name))
		{
			resolve_url = XMLParser.getData(xpp);
		}
	}

	@Override
	public String getSelfName() {
		return TAG_SELF;
	}
}
