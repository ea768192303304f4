/*
 * Gathers each video_contents child into a list of XVideoContents objects parsed by
 * XMLParser.parseXML, kept in the order they were read.
 */
package com.lanretix.market.xml;

import com.lanretix.market.exception.AppException;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.xmlpull.v1.XmlPullParser;

public class XVideoContentsInfo extends XBase {

    /**
     * CopyOnWriteArrayList copies its array on each add, so other threads can iterate without a
     * ConcurrentModificationException.
     */
    public List<XVideoContents> video_contents = new CopyOnWriteArrayList<>();

    @Override
    public void selector(XmlPullParser xpp) throws AppException {

        if( "video_contents".equals( xpp.getName() ) ){
            XVideoContents data = (XVideoContents)XMLParser.parseXML( xpp , new XVideoContents() );
            video_contents.add( data );
        }
    }

    @Override
    public String getSelfName() {
        return "video_contents_info";
    }
}
