/*
 * Collects targetinginfo child elements into a list. selector hands each matching element to
 * XMLParser.parseXML with a new XTargetingInfo, and getSelfName reports targetinginfos as the tag
 * name.
 */
package com.lanretix.market.xml;

import com.lanretix.market.exception.AppException;

import java.util.ArrayList;
import java.util.List;

import org.xmlpull.v1.XmlPullParser;

public class XTargetingInfos extends XBase {
    public final List<XTargetingInfo> targetinginfos = new ArrayList<>();

    @Override
    public void selector(XmlPullParser xpp) throws AppException{

        if( "targetinginfo".equals( xpp.getName() ) ){

            XTargetingInfo data = (XTargetingInfo)XMLParser.parseXML( xpp, new XTargetingInfo() );
            // A null parse result is dropped, so the list holds only parsed entries, in the order
            // they were read.
            if( data != null )
                targetinginfos.add(data);
        }
    }

    @Override
    public String getSelfName() {
        return "targetinginfos";
    }
}
