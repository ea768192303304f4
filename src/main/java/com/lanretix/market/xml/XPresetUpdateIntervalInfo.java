/*
 * Reads two interval values and an access time from a preset_update_interval_info element. For
 * each it keeps the raw string and a parsed copy: a long for each interval and a Date for the
 * time.
 */
package com.lanretix.market.xml;

import com.lanretix.market.exception.AppException;
import com.lanretix.market.exception.CriticalException;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.xmlpull.v1.XmlPullParser;

/**
 * 端末間引きシステムのリクエストXML
 *
 */
public class XPresetUpdateIntervalInfo extends XBase
{
	public String firstInterval			= "";   // 初回間隔
	public long firstIntervalLong		= 0;   // 初回間隔
	public String nextInterval			= "";   // 次回以降間隔
	public long nextIntervalLong		= 0;   // 次回以降間隔
	public String accessTime			= "";   // アクセス制限時間（24時間制、時分のみ）
	public Date accessTimeDate			= null;   // アクセス制限時間（24時間制、時分のみ）Date型に変換

	@Override
	public void selector(XmlPullParser parser) throws AppException
	{
		try
		{
			String name = parser.getName();
			// The raw text is assigned before it is parsed. On bad input such as 12a, the string
			// field keeps that text, the long keeps its previous value (0 at first), and a
			// CriticalException is thrown.
			if ( "first_intarval".equals(name) )
			{
				firstInterval = XMLParser.getData( parser );
				firstIntervalLong = Long.parseLong( firstInterval );
			}
			else if ( "next_intarval".equals(name) )
			{
				nextInterval = XMLParser.getData( parser );
				nextIntervalLong = Long.parseLong( nextInterval );
			}
			else if ( "access_time".equals(name) )
			{
				accessTime = XMLParser.getData( parser );
				// The HHmm pattern parses leniently by default, so 0930 becomes 09:30 on the epoch
				// day in the default time zone, and an out-of-range value such as 2500 rolls over
				// into the next day.
				SimpleDateFormat f = new SimpleDateFormat( "HHmm" );
				accessTimeDate = f.parse( accessTime );
			}
		}
		catch (NumberFormatException e)
		{
			throw new CriticalException(e);
		}
		catch (ParseException e)
		{
			throw new CriticalException(e);
		}
	}

	@Override
	public String getSelfName()
	{
		return "preset_update_interval_info";
	}

}
