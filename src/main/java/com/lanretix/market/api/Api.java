/*
 * Base for one server call. A subclass builds the request telegram, and the shared
 * getResponse(Context) sends it, parses the XML reply into an XRoot and fills a fresh typed
 * Response. The flow is getTelegram, then the two-argument getResponse, then parse,
 * getResponseInstance and setXRoot. A result code of 502 also triggers an auth refresh unless
 * setIsRefreshAuth(false) was called.
 */
package com.lanretix.market.api;

import android.content.Context;
import android.util.Xml;

import com.lanretix.market.exception.AppException;
import com.lanretix.market.logic.telegram.TelegramBase;
import com.lanretix.market.logic.telegram.TelegramService;
import com.lanretix.market.util.KStaticInfo;
import com.lanretix.market.xml.XMLParser;
import com.lanretix.market.xml.XRoot;

import java.io.InputStreamReader;
import java.net.HttpURLConnection;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public abstract class Api<Res extends Response>
{
    private boolean mIsRefreshAuth = true;

    HttpURLConnection openHttpConnection( Context context, TelegramBase tg ) throws AppException
    {
        return new TelegramService().openHttpConnection( context, tg );
    }

    TelegramService.ConnectionSet getResponse( Context context, TelegramBase tg ) throws AppException
    {
        return new TelegramService().getHttpResponce( context, tg );
    }

    /**
     * Returns null when the stream cannot be set as parser input. The finally block disconnects in
     * every outcome, including that early return and any exception from parseXML.
     */
    XRoot parse( TelegramService.ConnectionSet connection ) throws AppException
    {
        try
        {
            XmlPullParser xpp = Xml.newPullParser();
            try
            {
                xpp.setInput( new InputStreamReader( connection.getInputStream() ) );
            }
            catch ( XmlPullParserException e )
            {
                e.printStackTrace();
                return null;
            }
            return XMLParser.parseXML( xpp );
        }
        finally
        {
            if ( connection != null )
            {
                connection.disconnect();
            }
        }
    }

    public Res getResponse( Context context ) throws AppException
    {
        TelegramBase tg = getTelegram( context );
        XRoot xRoot = parse( getResponse( context, tg ) );
        Res res = getResponseInstance();
        res.setXRoot( xRoot );
        // With a null XRoot, setXRoot changes nothing, so resultCode keeps whatever the new
        // instance started with.
        if( res.resultCode == 502 )
        {
            if( KStaticInfo.isDebuggable() )
            {
                tg.outPutLogParam();
            }
            if( isRefreshAuth() )
            {
                TelegramService.refreshAuth(); //認証が失敗しているのでリフレッシュ
            }
        }
        return res;
    }

    protected abstract TelegramBase getTelegram( Context context );

    protected abstract Res getResponseInstance();

    protected boolean isRefreshAuth()
    {
        return mIsRefreshAuth;
    }

    public void setIsRefreshAuth( boolean isRefreshAuth )
    {
        this.mIsRefreshAuth = isRefreshAuth;
    }

}
